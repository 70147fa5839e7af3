/*
 * Performs a login over a short-lived TCP connection, on a thread that the constructor starts.
 * Login sets state 2, connects to the login address, sends one frame carrying the name, the MD5 of
 * the password, "AES" and the imei, and sax turns the one framed reply into a string array. run
 * sets state 3 when the first element is "1" and state 1 otherwise. request uses the same frame
 * layout and byte-by-byte reply parser as the image upload, and it closes the socket after each
 * exchange.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.util.MD5;
import com.ralrenia.util.NumAByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SakIMLogin implements Runnable{
	
	public LimitIMRev limitImRev;
		
	public Socket socket;
	/**
	 * Sent as the frame index in bytes 2 to 5.
	 */
	public int index = 1;
	
	private boolean isShow = false;
	
	public Thread thread;
	
	/**
	 * Only isShow is stored here; run reads the credentials from LimitIMRev when it executes.
	 */
	public SakIMLogin(LimitIMRev limitImRev, boolean isShow){
		this.limitImRev = limitImRev;
		this.isShow = isShow;
		
		try {
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			System.out.println(" ----- login thread start error ----- ");
			e.printStackTrace();
			thread = null;
		}
	}
		
	/**
	 * Connecting times out after 5 s and reads after 10 s. On failure the socket is dropped and
	 * false is returned.
	 */
	public boolean connect(String ip, int port){
		try{
			if(socket == null){
				socket = new Socket();
			}
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(ip, port), 5000);
			return true;
		}catch (Exception e) {
			System.out.println("无法连接");
			socket = null;
			return false;
		}
	}
	
	/**
	 * Returns true and clears socket even when closing fails.
	 */
	public boolean disconnect(){
		try{
			if(socket != null){
				socket.close();
				Thread.sleep(500);
			}
			return true;
		}catch (Exception e) {
			return true;
		}finally{
			socket = null;
		}
	}
	
	/**
	 * When not connected or on any error, returns a bean with index 0, option 0 and null data, and
	 * responseUrl then receives that bean.
	 */
	public SakIMBean request(byte type, byte[] data, boolean show){
		SakIMBean sib = new SakIMBean(0, (byte)0, null);
		if(socket != null){
			try{
				if(show){
					System.out.println(" ----- send request ----- ");
				}

				
				//发送
				DataOutputStream streamWriter = new DataOutputStream(socket.getOutputStream());
				int dataLength = data.length;
				// Frame: two zero bytes, the index at 2, the type at 6, the length at 7, the
				// payload from 11 and a closing 127. A payload of n bytes makes a frame of 12+n
				// bytes.
				byte[] buffer = new byte[12+dataLength];
				buffer[0] = (byte)0;
				buffer[1] = (byte)0;
				System.arraycopy(NumAByteArray.intToByte(index), 0, buffer, 2, 4);
				buffer[6] = type;
				System.arraycopy(NumAByteArray.intToByte(dataLength), 0, buffer, 7, 4);
				System.arraycopy(data, 0, buffer, 11, dataLength);
				buffer[buffer.length-1] = (byte)127;
				streamWriter.write(buffer);
				streamWriter.flush();
				
				//获取响应
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// A zero byte starts a frame and the next byte is skipped; then come the index,
				// option, length and payload. Only a 127 right after the payload ends the loop.
				// Otherwise bytes keep being read until a 127 arrives or the 10 s timeout throws.
				int step = 0;
				byte value;
				byte[] indexb = null;
				int index = 0;
				byte optionb = 0;
				byte[] dataLengthb = null;
				int dataLength2 = 0;
				ByteArrayOutputStream datab = null;
				while(socket != null){
					value = in.readByte();
					if(step == 0){
						if(value == (byte)0){
							step++;
						}else{
							step = 0;
						}
						continue;
					}
					if(step == 1){
						step++;
						continue;
					}
					if(step >= 2 && step <= 5){
						if(step == 2){
							indexb = new byte[4];
						}
						indexb[step-2] = value;
						if(step == 5){
							index = NumAByteArray.byteToInt(indexb);
						}
						
						step++;
						continue;
					}
					if(step == 6){
						optionb = value;
						step++;
						continue;
					}
					if(step >= 7 && step <= 10){
						if(step == 7){
							dataLengthb = new byte[4];
						}
						dataLengthb[step-7] = value;
						if(step == 10){
							dataLength2 = NumAByteArray.byteToInt(dataLengthb);
							// A negative length is rejected before payload bytes are buffered.
							if(dataLength2 < 0 || dataLength2 > Integer.MAX_VALUE - 12){
								throw new IOException("invalid data length: " + dataLength2);
							}
							datab = new ByteArrayOutputStream();
						}
						step++;
						continue;
					}
					if(step >= 11 && step < 11+dataLength2){
						datab.write(value);
						
						step++;
						continue;
					}
					if(step == 11+dataLength2){
						if(value == (byte)127){
							sib.setIndex(index);
							sib.setOption(optionb);
							sib.setData(datab.toByteArray());
							break;
						}
					}
				}
				
				if(show){
					System.out.println(" ----- get response ----- ");
				}
				return sib;
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Closes the socket on every path out of the try, including the return.
				disconnect();
			}
		}else{
			System.out.println(" ----- socket is not connected ----- ");
		}
		return sib;
	}
	
	public int Login(String name, String pass, String imei, boolean isShow){
		// State 2 is set before connecting, so it holds for the whole login attempt.
		limitImRev.setState(2);
		int isOk = 0;
		System.out.println(" ----- 开始登录，"+name+"，"+imei+" ----- ");
		if(connect(limitImRev.ip, limitImRev.port)){
			byte type = (byte)2;
			// The name's byte length lets the receiver split the name from the rest. The cast
			// keeps only the low 8 bits, so a 200-byte name is sent as -56.
			byte len = (byte)name.getBytes().length;
			// Concatenated and encoded with the platform default charset. For name "ab",
			// trueData[0] is 2 and the name bytes follow it.
			byte[] data = (name+MD5.getMD5(pass.getBytes())+"AES"+imei).getBytes();
			byte[] trueData = new byte[1 + data.length];
			trueData[0] = len;
			System.arraycopy(data, 0, trueData, 1, data.length);
			SakIMBean urlbean = request(type, trueData, false);
			String[] urlss = limitImRev.sax.responseUrl(urlbean, isShow);
			// Only a first element equal to "1" counts as success; anything else leaves isOk at 0.
			if (urlss[0].equals("1")) {
				isOk = 1;
				System.out.println(" ----- 登录成功 ----- ");
			}
		}
		return isOk;
	}

	@Override
	public void run() {
		// Login returns 0 or 1, so state becomes 3 on success and 1 otherwise.
		int result = Login(limitImRev.loginName, limitImRev.password, limitImRev.imei, this.isShow);
		if (result == 1) {
			limitImRev.setState(3);
		} else if (result == 2) {
			limitImRev.End();	
		} else {
			limitImRev.setState(1);
		}
	}
}
