/*
 * Sends one framed binary payload to a host and port on its own thread and reports the outcome to
 * the SakManager. run() calls connect() and then request(). request() writes the frame, parses one
 * reply frame byte by byte, and closes the socket through disconnect() in its finally block. The
 * socket field is shared by these three methods: connect() sets it, disconnect() clears it, and
 * request() only logs when it is null. The two longs returned by request() are passed to
 * SakManager.BigBigOK.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.DateFormat;
import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.GregorianCalendar;

public class SakImg implements Runnable{

	private SakManager sm;
	private String hostIp;
	private int hostListenningPort;
	private Socket socket = null;
	/**
	 * Frame index written into every outgoing header; nothing changes it, so each request carries
	 * 999.
	 */
	private int index=999;
	private long id = 0;
	private byte[] data;
	/**
	 * The port arrives as text and is parsed here, so a non-numeric port throws
	 * NumberFormatException from the constructor, before any thread starts.
	 */
	public SakImg(SakManager sm,long id,byte[] data,String ip,String port){
		this.sm = sm;
		this.id = id;
		this.data = data;
		this.hostIp = ip;
		this.hostListenningPort = Integer.parseInt(port);
	}
	public boolean connect() {
		
		try {
			if(socket==null){
				socket = new Socket();
			}			
			socket.setSoTimeout(SakConfig.SOCKET_READTIMEOUT);
			socket.connect(new InetSocketAddress(hostIp, hostListenningPort),SakConfig.CONNECT_TIMEOUT); 
			
			System.out.println(" ----- connect "+hostIp+":"+hostListenningPort+" ok ----- ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the socket makes a later request() skip sending and return {0, 0}.
			socket = null;
			System.out.println(" ----- connect "+hostIp+":"+hostListenningPort+" error ----- ");
			return false;
		}
		
	}
	
	public boolean disconnect() {
		
		if(socket!=null){
			System.out.println(" ----- disconnecting ----- ");
			
			try {
				socket.close();						
				Thread.sleep(1000);
				System.out.println(" ----- disconnect ok ----- ");
				return true;
			} catch (Exception e) {
			} finally{
				// The socket is dropped whether or not close or the one-second sleep failed, and
				// every path returns true.
				socket = null;
			}
			System.out.println(" ----- disconnect ok but error ----- ");
			return true;
		}else{
			return true;
		}
	}
	public long[] request(byte type,byte[] data){
		long res = 0;
		long res2 = 0;
		if(socket!=null){
			try {
				System.out.println(" ----- send big image begin ----- ");
				//创建socket输出流
				DataOutputStream streamWriter = new DataOutputStream(socket.getOutputStream());  
				int dataLength = data.length;
				// Frame layout: two zero bytes, 4-byte index, type byte, 4-byte length, payload,
				// then a 127 terminator. For example, a 5-byte payload gives a 17-byte buffer with
				// the payload at 11..15 and 127 at 16.
				int length = dataLength + 12;
				byte[] buffer = new byte[length];
				buffer[0] = (byte) 0;
				buffer[1] = (byte) 0;
				System.arraycopy(NumAByteArray.intToByte(index), 0, buffer, 2, 4);
				buffer[6] = type;
				System.arraycopy(NumAByteArray.intToByte(dataLength), 0, buffer, 7, 4);
				System.arraycopy(data, 0, buffer, 11, dataLength);
				buffer[length-1] = (byte) 127;
				streamWriter.write(buffer);   
				streamWriter.flush();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				SakIMBean response = new SakIMBean((byte)0,0,(byte)0,null);
				int step = 0;
				byte[] indexb = null;
	        	int index = 0;
				byte typeb = 1;
				byte optionb = 0;
	        	byte[] dataLengthb = null;
	        	int dataLength2 = 0;
	        	byte[] datab = null;
	        	ByteArrayOutputStream datas = null;
				// Reply parser, where step counts the bytes of the current frame. Step 0 skips
				// until a zero byte; then come the type, a 4-byte index, an option byte, a 4-byte
				// length and that many data bytes. If the byte after the data is not 127, step
				// stays put and reading goes on until 127 arrives or the read timeout throws.
				while(socket!=null){
		        	byte inByte = in.readByte();
		        	if(step==0){
		        		if(inByte==0){
		        			step++;
		        		}else{
		        			step = 0;
		        		}
		        	}else if(step==1){
		        		typeb = inByte;
		        		step++;
		        	}else if(step>=2&&step<=5){
		        		if(step==2){
		        			indexb = new byte[4];
		        		}
		        		indexb[step-2] = inByte;
		        		if(step==5){
		        			index = NumAByteArray.byteToInt(indexb);
		        		}
		        		step++;
		        	}else if(step==6){
		        		optionb = inByte;
		        		step++;
		        	}else if(step>=7&&step<=10){
		        		if(step==7){
		        			dataLengthb = new byte[4];
		        		}
		        		dataLengthb[step-7] = inByte;
		        		if(step==10){
		        			dataLength2 = NumAByteArray.byteToInt(dataLengthb);
		        			// The IOException falls into the catch below, so a bad length makes
		        			// the method return {0, 0}.
		        			if(dataLength2<0||dataLength2>Integer.MAX_VALUE-12){
		        				throw new IOException("invalid data length: "+dataLength2);
		        			}
		        			datas = new ByteArrayOutputStream();
		        		}
		        		step++;
		        	}else if(step>=11&&step<dataLength2+11){
		        		datas.write(inByte);
		        		step++;
		        	}else if(step==dataLength2+11){
		        		if(inByte==127){
		        			datab = datas.toByteArray();
		        			response.setType(typeb);
		        			response.setIndex(index);
		        			response.setOption(optionb);
		        			response.setData(datab);	
		        			response.show();
		        			// Only a 17-byte reply whose byte 8 is 0 or 2 yields values: bytes
		        			// 0..7 become the first long and bytes 9..16 the second. Any other
		        			// reply returns {0, 0}.
		        			if(response.getData().length == 17){
		        				if(response.getData()[8]==0||response.getData()[8]==2){
		        					byte[] midb = new byte[8];
		        					byte[] time = new byte[8];
		        					System.arraycopy(response.getData(), 0, midb, 0, 8);
		        					System.arraycopy(response.getData(), 9, time, 0, 8);
		        					res = NumAByteArray.byteToLong(midb);
		        					res2 = NumAByteArray.byteToLong(time);
		        				}
		        			}
		        			return new long[]{res,res2};
		        		}
		        	}
				}
	        	
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				disconnect();
			}			
		}else{
			System.out.println(" ----- socket is not connected ----- ");
		}
		return new long[]{res,res2};
	}
	
	@Override
	public void run() {
		boolean result = false;
		if(connect()){						
			byte type = 0x42;
			long[] response = request(type,data);
			long mid = response[0];
			long timesl = response[1];
			String times = DateFormat.getDate();
			// A zero time means none was returned, so the current date is kept.
			if(timesl!=0){
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(timesl);
				times = DateFormat.getDate(calendar);
			}
			// Success depends only on a non-zero first value.
			if(mid!=0){
				result = true;				
			}
			sm.BigBigOK(id, mid, result,times);
		}else{
			// A failed connect still reports back, with a zero mid, false and the current date.
			long mid = 0;
			String times = DateFormat.getDate();
			result = false;
			sm.BigBigOK(id, mid, result,times);
		}
	}

}
