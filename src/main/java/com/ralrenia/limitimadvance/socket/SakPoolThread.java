/*
 * Runs a background loop that drains three maps owned by a SakManager. Each pass first takes at
 * most one request whose response has arrived and acts on it by option code. It then takes at most
 * one entry pushed from the server, decodes its byte layout and hands the resulting ImBean objects
 * to the manager. For pushed entries it also sends a one-byte reply through sm.getSakIm().request.
 * A successful login stores the manager's code, which later serves as the AES key for message
 * content, and the loop runs until the manager state becomes -1.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.limitimadvance.ImBean;
import com.ralrenia.util.AES;
import com.ralrenia.util.DateFormat;
import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SakPoolThread implements Runnable{

	/**
	 * Manager whose state, maps, code and callbacks are read and updated on every pass of pool.
	 */
	private SakManager sm;
	/**
	 * Handle of the worker thread; it is set back to null when creating or starting the thread
	 * throws.
	 */
	private Thread thread;
	
	/**
	 * Starts the worker as soon as the object is built, so the manager must already be ready to be
	 * polled when this constructor runs. sm is assigned before start, so run sees it.
	 */
	public SakPoolThread(SakManager sm){
		this.sm = sm;
		//开启线程
		try{
			thread = new Thread(this);
			thread.start();
			System.out.println(" ----- pool init ok ----- ");
		}catch(Exception e){
			System.out.println(" ----- pool init error ----- ");
			e.printStackTrace();
			thread = null;
		}
	}
	
	public void run() {
		//线程主控程序
		while(sm.getState()!=-1){
			try {
				Thread.sleep(SakConfig.POOL_SLEEP);
				pool();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//循环主函数
	public void pool() throws IOException{
		// These are the manager's own map objects, so the removals below change its state
		// directly.
		HashMap<Integer, SakIMBean> map = sm.getRequestMap();
		HashMap<Integer, SakIMBean> rmap = sm.getResponseMap();
		HashMap<Integer, SakIMBean> gmap = sm.getGetMap();
		//循环会话应答池，每次只处理一个已应答的请求
		Iterator<Map.Entry<Integer,SakIMBean>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer,SakIMBean> entry = iter.next();
			Integer key = entry.getKey();
			SakIMBean val = entry.getValue();  
			// A request is handled only once a response with the same key exists; requests still
			// waiting stay in map untouched.
			if(rmap.get(key)!=null){
				SakIMBean sb = rmap.get(key);
				// Removing from map while iterating over it works here only because the loop
				// breaks right after, so the iterator is never advanced again.
				map.remove(key);
				rmap.remove(key);
				// The pair is already gone from both maps before dispatch. Option 0x11 and any
				// option not listed do nothing beyond that removal and the log line below.
				if(sb.getOption()==10){
					//请求登录
					byte[] data = sb.getData();
					// Byte 0 is the result and the remaining bytes are the UTF-8 code. Result 0
					// sets state 3 and stores the code; any other result sets state 0.
					byte result = data[0];
					byte[] codeb  = new byte[data.length-1];
					System.arraycopy(data,1,codeb, 0, data.length-1);
					if(result==0){
						sm.setState(3);
						sm.setCode(new String(codeb,"UTF-8"));
					}else{
						//错误处理
						sm.setState(0);
					}
				}else if(sb.getOption()==11){
					// A zero first byte sets state -1, which ends the run loop after this pass.
					if(sb.getData()[0]==0){
						sm.setState(-1);
					}
				}else if(sb.getOption()==0x11){
					//请求心跳响应
				}else if(sb.getOption()==0x40||sb.getOption()==0x41){
					//请求大服务地址
					byte[] data = sb.getData();
					byte result = data[0];
					// The id is taken from the stored request entry, not from the response.
					long id = val.getId();
					String bigKey = "";
					String ip = "";
					String port = "";
					// On result 0 the layout is 1 result byte, 8 key bytes, then an "ip:port"
					// string; with 20 bytes of data that leaves 11 bytes for the address. Any
					// other result leaves all three strings empty, and BigOK is still called with
					// them.
					if(result==0x00){
						byte[] imgKey = new byte[8];
						byte[] ipb = new byte[data.length-9];
						System.arraycopy(data, 1, imgKey, 0, 8);
						System.arraycopy(data, 9, ipb, 0, data.length-9);
						bigKey = new String(imgKey,"UTF-8");
						String ips = new String(ipb,"UTF-8");
						ip = ips.split(":")[0];
						port = ips.split(":")[1];
					}else if(result==0x01){
						System.out.println("0x01");
					}else if(result==0x7E){
						System.out.println("0x7E");
					}
					System.out.println(bigKey+" - "+ip+" - "+port);
					sm.BigOK(id, bigKey, ip, port);
				}else if(sb.getOption()==0x10||sb.getOption()==0x20){
					//发送消息返回
					byte[] data = sb.getData();
					// Layout is bytes 0-7 message id, byte 8 result type, bytes 9-16 a millisecond
					// time. A time of zero keeps the current date from DateFormat.getDate().
					byte[] mid = new byte[8];
					byte type = data[8];
					byte[] time = new byte[8];
					System.arraycopy(data, 0, mid, 0, 8);
					System.arraycopy(data, 9, time, 0, 8);
					long midl = NumAByteArray.byteToLong(mid);
					long timesl = NumAByteArray.byteToLong(time);
					String times = DateFormat.getDate();
					if(timesl!=0l){
						GregorianCalendar d = new GregorianCalendar();
						d.setTimeInMillis(timesl);
						times = DateFormat.getDate(d);
					}
					System.out.println(" ----- send result "+data[8]+"  mid "+midl+" ----- ");
					long id = val.getId();
					// Type 0 maps to state 2 and type 2 to state 1. Types 1, 3, 4 and 5, and any
					// unlisted type, keep state 0. SendOK is called in every case.
					int state = 0;
					if(type==0){
						System.out.println(midl+" - socket ok");
						state = 0x2;
					}else if(type==1){
						System.out.println(midl+" - socket false");
						state = 0;
					}else if(type==2){
						System.out.println(midl+" - socket off");
						state = 0x1;
					}else if(type==3){
						sm.showText("发送 mid "+midl+" 但她不存在");
						state = 0;
					}else if(type==4){
						sm.showText("发送 mid "+midl+" 编码失败");
						state = 0;
					}else if(type==5){
						sm.showText("发送 mid "+midl+" 她被冻结");
						state = 0;
					}
					sm.SendOK(id,midl,state,times);
				}
				System.out.println(" ----- response index "+sb.getIndex()+" option "+sb.getOption()+" and del ----- ");
				// Stops after the first matched pair, whatever its option.
				break;
			}
		}
		//响应循环，每次只处理一条
		Iterator<Map.Entry<Integer,SakIMBean>> getiter = gmap.entrySet().iterator();
		// Only the first entry the HashMap iterator yields is taken, so the order across keys
		// follows the map's hashing rather than arrival.
		if (getiter.hasNext()) {
			Map.Entry<Integer,SakIMBean> entry = getiter.next();
			Integer key = entry.getKey();
			SakIMBean val = entry.getValue();
			// The entry is removed before decoding, so a packet that fails to parse is not
			// retried; the failure reply sent from the catch is the only result it produces.
			gmap.remove(key);
			// Single message layout: bytes 0-7 sender id, 8-15 message id, byte 16 type, 17-24
			// time, content from byte 25 on. Data shorter than 25 bytes gives a negative content
			// size, which throws and leads to the failure reply.
			if(val.getOption()==26){
				try{
					byte[] data = val.getData();
					byte[] id = new byte[8];
					byte[] mid = new byte[8];
					byte type = data[16];
					byte[] time = new byte[8];
					byte[] content = new byte[data.length-25];
					System.arraycopy(data, 0, id, 0, 8);
					System.arraycopy(data, 8, mid, 0, 8);
					System.arraycopy(data, 17, time, 0, 8);
					System.arraycopy(data, 25, content, 0, data.length-25);
					long idl = NumAByteArray.byteToLong(id);
					long midl = NumAByteArray.byteToLong(mid);
					long timesl = NumAByteArray.byteToLong(time);
					String times = DateFormat.getDate();
					boolean isOff = false;
					if(timesl!=0l){
						GregorianCalendar d = new GregorianCalendar();
						d.setTimeInMillis(timesl);
						times = DateFormat.getDate(d);
						// A nonzero time whose last decimal digit is 0 marks the bean as off:
						// 12340 gives true, 12345 gives false. A zero time keeps false.
						if(timesl%10l==0){
							isOff = true;
						}else{
							isOff = false;
						}
					}
					System.out.println(type);
					// A type that matches none of these branches sends no reply and delivers
					// nothing.
					if(type==0x01){
						String text = "";
						// Empty content yields empty text without decrypting. A failed text
						// decrypt is replaced by a placeholder and still gets the success reply.
						if(content.length!=0){
							try{
								text = new String(AES.decrypt(new String(content,"utf-8"),sm.getCode()),"utf-8");
							}catch(Exception e){
								e.printStackTrace();
								text = "内容解析不正确";
							}
						}
						System.out.println(" ----- get from "+idl+" mid "+midl+" time "+times+" type "+type+" text "+text+" ----- ");
						
						// The reply reuses the pushed entry's index with option 26; data byte 0
						// signals success, and the catch sends 1 for failure.
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(idl);
						ib.setGid(0l);
						ib.setMsg(text);
						ib.setFromType(type);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(1);
						ib.setOff(isOff);
						sm.GetMsg(ib);
					}else if(type==0x02){
						byte[] voice = new byte[0];
						try{
							// For voice and images a decrypt failure goes to the failure ack below.
							voice = AES.decrypt(new String(content,"utf-8"), sm.getCode());
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}
						
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(idl);
						ib.setGid(0l);
						ib.setMsg("");
						ib.setFromType(type);
						// msgType is set twice to 2 here, so the bean ends with type 2.
						ib.setMsgType(2);
						ib.setImg(voice);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(2);
						ib.setOff(isOff);
						sm.GetVoice(ib);
					}else if(type==0x03){
						byte[] bpb = new byte[0];
						try{
							bpb = AES.decrypt(new String(content,"utf-8"),sm.getCode());
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}
						
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(idl);
						ib.setGid(0l);
						ib.setMsg("small");
						ib.setFromType(type);
						// The later setMsgType(3) overrides 1, so small images carry type 3.
						ib.setMsgType(1);
						ib.setImg(bpb);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(3);
						ib.setOff(isOff);
						sm.GetIMG(ib);
					}else if(type==0x04){
						byte[] bpb = new byte[0];
						try{
							bpb = AES.decrypt(new String(content,"utf-8"), sm.getCode());
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}
						
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(idl);
						ib.setGid(0l);
						ib.setMsg("big");
						ib.setFromType(type);
						// Likewise the final setMsgType(3) wins for big images.
						ib.setMsgType(1);
						ib.setImg(bpb);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(3);
						ib.setOff(isOff);
						sm.GetBig(ib);
					}else if(type==(byte)0x70){
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						System.out.println(midl+" - issend");
						sm.SendStateOK(midl,0x02);
					}else if(type==(byte)0x71){
						byte rtype = 26;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						System.out.println(midl+" - isread");
						sm.SendStateOK(midl,0x03);
					}
				}catch(Exception e){
					// Any throw from parsing, decrypting, replying or delivery lands here and
					// replies with byte 1 under the same index.
					byte rtype = 26;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x01;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					e.printStackTrace();
				}
			}else if(val.getOption()==27){
				try{
					byte[] data = val.getData();
					byte[] id = new byte[8];
					System.arraycopy(data, 0, id, 0, 8);
					long idl = NumAByteArray.byteToLong(id);
					// Batch layout: bytes 0-7 sender id, byte 8 record count, records from byte 9
					// on. The count byte is read signed, so values 0x80 and above become negative
					// and the array allocation throws into the failure reply.
					int msgcount = (int)data[8];
					ImBean[] ibs = new ImBean[msgcount];
					int dataIndex = 9;
					// Each record holds an 8-byte message id, 1 type byte, an 8-byte time, a
					// 4-byte length and that many content bytes, 21 + length in all. With a first
					// length of 5, the next record starts at 9 + 21 + 5 = 35.
					for(int i=0;i<msgcount;i++){
						byte[] mid = new byte[8];
						System.arraycopy(data, dataIndex, mid, 0, 8);
						long midl = NumAByteArray.byteToLong(mid);
						byte type = data[dataIndex+8];
						byte[] time = new byte[8];
						System.arraycopy(data, dataIndex+9, time, 0, 8);
						long timesl = NumAByteArray.byteToLong(time);
						byte[] lengthb = new byte[4];
						System.arraycopy(data, dataIndex+17, lengthb, 0, 4);
						int length = NumAByteArray.byteToInt(lengthb);
						// A length that is negative or runs past the end of data is rejected
						// before copying, so a corrupt length fails the whole batch instead of
						// reading past the buffer.
						if(length<0||length>data.length-(dataIndex+21)){
							throw new IndexOutOfBoundsException("content length "+length);
						}
						byte[] content = new byte[length];
						System.arraycopy(data, dataIndex+21, content, 0, length);
						dataIndex = dataIndex+21+length;
						String times = DateFormat.getDate();
						boolean isOff = false;
						if(timesl!=0l){
							GregorianCalendar d = new GregorianCalendar();
							d.setTimeInMillis(timesl);
							times = DateFormat.getDate(d);
							if(timesl%10l==0){
								isOff = true;
							}else{
								isOff = false;
							}
						}
						// Inside a batch a failed decrypt never aborts: text gets the placeholder,
						// and voice or images keep an empty array. A type matching no branch
						// leaves its slot in ibs null.
						if(type==0x01){
							String text = "";
							if(content.length!=0){
								try{
									text = new String(AES.decrypt(new String(content,"utf-8"),sm.getCode()),"utf-8");
								}catch(Exception e){
									e.printStackTrace();
									text = "内容解析不正确";
								}
							}
							System.out.println(" ----- get from "+idl+" mid "+midl+" time "+times+" type "+type+" text "+text+" ----- ");
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg(text);
							ib.setFromType(type);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(1);
							ib.setOff(isOff);
							ibs[i] = ib;
						}else if(type==0x02){
							byte[] voice = new byte[0];
							try{
								voice = AES.decrypt(new String(content,"utf-8"), sm.getCode());
							}catch(Exception e){
								e.printStackTrace();
							}
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg("voice");
							ib.setFromType(type);
							ib.setMsgType(2);
							ib.setImg(voice);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(2);
							ib.setOff(isOff);
							ibs[i] = ib;
						}else if(type==0x03){
							byte[] bpb = new byte[0];
							try{
								bpb = AES.decrypt(new String(content,"utf-8"),sm.getCode());
							}catch(Exception e){
								e.printStackTrace();
							}
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg("small");
							ib.setFromType(type);
							ib.setMsgType(1);
							ib.setImg(bpb);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(3);
							ib.setOff(isOff);
							ibs[i] = ib;
						}else if(type==0x04){
							byte[] bpb = new byte[0];
							try{
								bpb = AES.decrypt(new String(content,"utf-8"), sm.getCode());
							}catch(Exception e){
								e.printStackTrace();
							}
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg("big");
							ib.setFromType(type);
							ib.setMsgType(1);
							ib.setImg(bpb);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(3);
							ib.setOff(isOff);
							ibs[i] = ib;
						}else if(type==(byte)0x70){
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg("已送达");
							ib.setFromType(type);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(70);
							ib.setOff(isOff);
							ibs[i] = ib;
						}else if(type==(byte)0x71){
							ImBean ib = new ImBean();
							ib.setId(0l);
							ib.setMid(midl);
							ib.setUid(idl);
							ib.setGid(0l);
							ib.setMsg("已读");
							ib.setFromType(type);
							ib.setTime(times);
							ib.setMsgState(0x00);
							ib.setMsgType(71);
							ib.setOff(isOff);
							ibs[i] = ib;
						}
						// The whole array goes to GetMsgs on the last record, before the reply is
						// sent. With a count of 0, GetMsgs is never called and the reply still
						// reports success.
						if(i==msgcount-1){
							sm.GetMsgs(ibs);
						}
					}
					byte rtype = 27;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
				}catch(Exception e){
					byte rtype = 27;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x01;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					e.printStackTrace();
				}
			}else if(val.getOption()==42){
				try{
					byte[] data = val.getData();
					byte[] uid = new byte[8];
					byte[] gid = new byte[8];
					byte[] mid = new byte[8];
					// Group layout: bytes 0-7 sender, 8-15 group id, 16-23 message id, byte 24
					// type, 25-32 time, content from byte 33 on. Unlike option 26, a text decrypt
					// failure is not caught locally, so every decrypt failure here ends in the
					// failure reply.
					byte type = data[24];
					byte[] time = new byte[8];
					byte[] content = new byte[data.length-33];
					System.arraycopy(data, 0, uid, 0, 8);
					System.arraycopy(data, 8, gid, 0, 8);
					System.arraycopy(data, 16, mid, 0, 8);
					System.arraycopy(data, 25, time, 0, 8);
					System.arraycopy(data, 33, content, 0, data.length-33);
					long uidl = NumAByteArray.byteToLong(uid);
					long midl = NumAByteArray.byteToLong(mid);
					long gidl = NumAByteArray.byteToLong(gid);
					long timesl = NumAByteArray.byteToLong(time);
					String times = DateFormat.getDate();
					boolean isOff = false;
					if(timesl!=0l){
						GregorianCalendar d = new GregorianCalendar();
						d.setTimeInMillis(timesl);
						times = DateFormat.getDate(d);
						if(timesl%10l==0){
							isOff = true;
						}else{
							isOff = false;
						}
					}
					if(type==0x01){
						String text = "";
						if(content.length!=0){
							text = new String(AES.decrypt(new String(content, "utf-8"), sm.getCode()),"utf-8");
						}
						System.out.println(" ----- get from "+uidl+" group "+gidl+" mid "+midl+" time "+times+" type "+type+" text "+text+" ----- ");
						
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(uidl);
						ib.setGid(gidl);
						ib.setMsg(text);
						ib.setFromType(type);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(1);
						ib.setOff(isOff);
						sm.GetMsg(ib);
					}else if(type==0x02){
						byte[] voice = AES.decrypt(new String(content,"utf-8"), sm.getCode());
						
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(uidl);
						ib.setGid(gidl);
						ib.setMsg("");
						ib.setFromType(type);
						ib.setMsgType(2);
						ib.setImg(voice);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(2);
						ib.setOff(isOff);
						sm.GetVoice(ib);
					}else if(type==0x03){
						byte[] bpb = AES.decrypt(new String(content,"utf-8"),sm.getCode());
						
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(uidl);
						ib.setGid(gidl);
						ib.setMsg("small");
						ib.setFromType(type);
						ib.setMsgType(1);
						ib.setImg(bpb);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(3);
						ib.setOff(isOff);
						sm.GetIMG(ib);
					}else if(type==0x04){
						byte[] bpb = AES.decrypt(new String(content,"utf-8"), sm.getCode());
						
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
						
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(uidl);
						ib.setGid(gidl);
						ib.setMsg("big");
						ib.setFromType(type);
						ib.setMsgType(1);
						ib.setImg(bpb);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(3);
						ib.setOff(isOff);
						sm.GetBig(ib);
					}else if(type==(byte)0x70){
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
					}else if(type==(byte)0x71){
						byte rtype = 42;
						byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
						SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
						sm.getSakIm().request(sb);
					}
				}catch(Exception e){
					byte rtype = 42;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x01;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					e.printStackTrace();
				}
			}else if(val.getOption()==58){
				try{
					byte[] data = val.getData();
					byte[] uid = new byte[8];
					byte[] mid = new byte[8];
					byte[] time = new byte[8];
					// Layout is bytes 0-7 user id, 8-15 message id, 16-23 time, and the rest as
					// content. The content is read as plain UTF-8 with no decryption and delivered
					// as msg type 4 through GetFF.
					byte[] content = new byte[data.length-24];
					System.arraycopy(data, 0, uid, 0, 8);
					System.arraycopy(data, 8, mid, 0, 8);
					System.arraycopy(data, 16, time, 0, 8);
					System.arraycopy(data, 24, content, 0, data.length-24);
					long uidl = NumAByteArray.byteToLong(uid);
					long midl = NumAByteArray.byteToLong(mid);
					long timesl = NumAByteArray.byteToLong(time);
					String times = DateFormat.getDate();
					boolean isOff = false;
					if(timesl!=0l){
						GregorianCalendar d = new GregorianCalendar();
						d.setTimeInMillis(timesl);
						times = DateFormat.getDate(d);
						if(timesl%10l==0){
							isOff = true;
						}else{
							isOff = false;
						}
					}
					String text = "";
					if(content.length!=0){
						text = new String(content,"utf-8");
					}
					byte rtype = 58;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					
					ImBean ib = new ImBean();
					ib.setId(0l);
					ib.setMid(midl);
					ib.setUid(uidl);
					ib.setGid(0l);
					ib.setMsg(text);
					ib.setTime(times);
					ib.setMsgState(0x00);
					ib.setMsgType(4);
					ib.setOff(isOff);
					sm.GetFF(ib);
				}catch(Exception e){
					byte rtype = 58;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x01;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					e.printStackTrace();
				}
			}else if(val.getOption()==59){
				try{
					byte[] data = val.getData();
					byte[] uid = new byte[8];
					System.arraycopy(data, 0, uid, 0, 8);
					long uidl = NumAByteArray.byteToLong(uid);
					// Same signed count byte at offset 8 as option 27. Records have no type byte,
					// so each is 8 id + 8 time + 4 length + content bytes, 20 + length in all; a
					// first length of 3 puts the next record at 9 + 20 + 3 = 32.
					int msgcount = (int)data[8];
					ImBean[] ibs = new ImBean[msgcount];
					int dataIndex = 9;
					for(int i=0;i<msgcount;i++){
						byte[] mid = new byte[8];
						System.arraycopy(data, dataIndex, mid, 0, 8);
						long midl = NumAByteArray.byteToLong(mid);
						byte[] time = new byte[8];
						System.arraycopy(data, dataIndex+8, time, 0, 8);
						long timesl = NumAByteArray.byteToLong(time);
						byte[] lengthb = new byte[4];
						System.arraycopy(data, dataIndex+16, lengthb, 0, 4);
						int length = NumAByteArray.byteToInt(lengthb);
						// The length is checked against the bytes left after this record's 20-byte
						// header before any copy, so an overlong value fails the batch with the
						// reply byte 1.
						if(length<0||length>data.length-(dataIndex+20)){
							throw new IndexOutOfBoundsException("content length "+length);
						}
						byte[] content = new byte[length];
						System.arraycopy(data, dataIndex+20, content, 0, length);
						String times = DateFormat.getDate();
						boolean isOff = false;
						if(timesl!=0l){
							GregorianCalendar d = new GregorianCalendar();
							d.setTimeInMillis(timesl);
							times = DateFormat.getDate(d);
							if(timesl%10l==0){
								isOff = true;
							}else{
								isOff = false;
							}
						}
						String text = "";
						if(content.length!=0){
							text = new String(content,"utf-8");
						}
						ImBean ib = new ImBean();
						ib.setId(0l);
						ib.setMid(midl);
						ib.setUid(uidl);
						ib.setGid(0l);
						ib.setMsg(text);
						ib.setTime(times);
						ib.setMsgState(0x00);
						ib.setMsgType(4);
						ib.setOff(isOff);
						ibs[i] = ib;
						// GetFFs runs on the last record, before dataIndex advances and before the
						// reply is sent; a count of 0 skips it.
						if(i==msgcount-1){
							sm.GetFFs(ibs);
						}
						dataIndex = dataIndex+20+length;
					}
					byte rtype = 59;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x00;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
				}catch(Exception e){
					byte rtype = 59;
					byte[] rdata =new byte[1]; rdata[0] = (byte)0x01;
					SakIMBean sb = new SakIMBean((byte)0x01,val.getIndex(),rtype,rdata);
					sm.getSakIm().request(sb);
					e.printStackTrace();
				}
			}
			// This line is logged for every entry taken, including options with no branch, which
			// are dropped without a reply.
			System.out.println(" ----- get index "+val.getIndex()+" option "+val.getOption()+" and del ----- ");
		}
	}

	public SakManager getSm() {
		return sm;
	}

	/**
	 * run reads this field for each state check and pool reads it at the start of each call, so
	 * later passes use whichever manager was set here.
	 */
	public void setSm(SakManager sm) {
		this.sm = sm;
	}

}
