/*
 * Uploads a small and a large image over a short-lived TCP connection, on a thread that the
 * constructor starts. run builds one payload from the key, the id, the small image's length and
 * both images, then sends it through request. It turns the reply into a result string via sax and
 * passes that string to the image listener. request writes one framed message, reads one framed
 * reply and then closes the socket, so each instance serves a single exchange.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.util.NumAByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SakIMImage implements Runnable{
	
	public LimitIMRev limitImRev;
	
	public Socket socket;
	public Thread thread;
	
	/**
	 * Written into bytes 2 to 5 of every outgoing frame. The constructor replaces this default.
	 */
	public int index = 2;
	public long id = 0;
	public byte[] small;
	public byte[] big;
	private boolean isShow = false;
	
	/**
	 * All fields are assigned before the thread starts, because run reads them right away.
	 */
	public SakIMImage(LimitIMRev limitImRev, int index, long id, byte[] small, byte[] big, boolean isShow){
		this.limitImRev = limitImRev;
		this.index = index;
		this.id = id;
		this.small = small;
		this.big = big;
		this.isShow = isShow;
		
		try {
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			System.out.println(" ----- image thread start error ----- ");
			e.printStackTrace();
			thread = null;
		}
	}
	
	/**
	 * Reuses an existing Socket object if there is one. Connecting times out after 5 s and reads
	 * after 10 s. On failure the socket is dropped and false is returned.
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
	 * Returns true and clears socket even when closing fails. The 500 ms sleep holds up the
	 * caller.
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
	 * When the socket is not connected or any step throws, returns a bean with index 0, option 0
	 * and null data, so callers must cope with null data.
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
				// Frame layout: two zero bytes, a 4-byte index at 2, the type at 6, a 4-byte
				// payload length at 7, the payload from 11, and 127 as the last byte. A 5-byte
				// payload makes a 17-byte frame with 127 at offset 16.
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
				// Parses the reply one byte at a time, with step as the position in the frame. A
				// zero byte starts a frame, the next byte is skipped, and then come index, option,
				// length and payload. The frame is accepted only when the byte after the payload
				// is 127. Otherwise reading goes on until a 127 arrives or the read times out.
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
							// A negative length is rejected before any payload byte is buffered.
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
				// Runs after the return as well, so the socket is closed whether or not a reply
				// was parsed.
				disconnect();
			}
		}else{
			System.out.println(" ----- socket is not connected ----- ");
		}
		return sib;
	}
	
	public String Image(long id, byte[] small, byte[] big, boolean isShow){
		// If the connection cannot be made, this preset failure JSON is returned unchanged.
		String res = "{\"success\":false,\"msg\":\"连接异常\",\"index\":\""+index+"\",\"mid\":\"0\",\"time\":\"1900-01-01 00:00:00\"}";
		System.out.println(" ----- 开始发图片，index:"+index+" ----- ");
		if(connect(limitImRev.ip, limitImRev.true_port)){
			byte type = (byte)19;
			byte[] keyb = limitImRev.true_key.getBytes();
			byte[] idb = NumAByteArray.longToByte(id);
			byte[] smallLengthb = NumAByteArray.intToByte(small.length);
			// Payload layout: key bytes, an 8-byte id, a 4-byte small-image length, the small
			// image and then the big image, so the receiver can split the two images by the stated
			// length. A 3-byte key with a 100-byte small image and a 2000-byte big image gives
			// 3+8+4+100+2000 = 2115 bytes.
			byte[] data = new byte[keyb.length+idb.length+smallLengthb.length+small.length+big.length];
			System.arraycopy(keyb, 0, data, 0, keyb.length);
			System.arraycopy(idb, 0, data, keyb.length, idb.length);
			System.arraycopy(smallLengthb, 0, data, keyb.length+idb.length, smallLengthb.length);
			System.arraycopy(small, 0, data, keyb.length+idb.length+smallLengthb.length, small.length);
			System.arraycopy(big, 0, data, keyb.length+idb.length+smallLengthb.length+small.length, big.length);
			SakIMBean urlbean = request(type, data, false);
			res = limitImRev.sax.responseImage(urlbean, isShow);
		}
		return res;
	}

	@Override
	public void run() {
		// The listener gets the result even when it is the failure string.
		String res = Image(id, small, big, isShow);
		if (limitImRev.onSendImageListener != null) {
			limitImRev.onSendImageListener.onSendImage(res, id, small, big);
		}
	}

}
