/*
 * Runs a UDP messaging session for one account: Begin opens a socket and starts a thread that
 * checks an integer state once per second and moves the session through login, access, heartbeat
 * and shutdown. Each send method builds a byte payload on its own thread and splits it into
 * numbered packets with UdpToUdpT. requestUdpT records the group in requestMap under its index and
 * sends each packet after protocolAssembly frames it. A shared AtomicInteger gives each request
 * its sequence number. Begin must run before any send, because it creates the socket that
 * requestUdp uses.
 */
package com.ralrenia.sak;

import com.ralrenia.sak.listener.OnGetFFListener;
import com.ralrenia.sak.listener.OnGetFFSListener;
import com.ralrenia.sak.listener.OnGetMsgListener;
import com.ralrenia.sak.listener.OnGetMsgSListener;
import com.ralrenia.sak.listener.OnGetMsgStateListener;
import com.ralrenia.sak.listener.OnGetNoticeListener;
import com.ralrenia.sak.listener.OnSendImageListener;
import com.ralrenia.sak.listener.OnSendListener;
import com.ralrenia.sak.listener.OnStateChangeListener;
import com.ralrenia.sak.socket.PoolThread;
import com.ralrenia.sak.socket.SakIMBean;
import com.ralrenia.sak.socket.SakIMImage;
import com.ralrenia.sak.socket.SakIMLogin;
import com.ralrenia.sak.socket.SakIMRead;
import com.ralrenia.sak.socket.SakIMSAX;
import com.ralrenia.sak.socket.SakIMUdpBean;
import com.ralrenia.sak.socket.SakIMUdpTempBean;
import com.ralrenia.sak.socket.UdpPoolThread;
import com.ralrenia.util.AES;
import com.ralrenia.util.NumAByteArray;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LimitIMRev implements Runnable{
	
	/**
	 * Created in Begin and set to null in ToEnd. Before Begin or after shutdown, sends fail inside
	 * requestUdp's catch and return false.
	 */
	public DatagramSocket theSocket;
	public String loginName = "";
	public String password = "";
	public String imei = "";
	public String ip;
	public int port;
	/**
	 * Only read and written through its getter and setter here. Begin binds the socket to any free
	 * local port, not to this value.
	 */
	private int selfUdpPort = 1129;
	
	public ConcurrentHashMap<Integer, SakIMBean> getMap;
	public ConcurrentHashMap<Integer, SakIMBean> responseMap;
	/**
	 * Holds each outgoing packet group keyed by its index and is filled by requestUdpT. clearPool
	 * swaps all five maps for new empty ones, so anything pending in them is dropped.
	 */
	public ConcurrentHashMap<Integer, SakIMUdpTempBean> requestMap;
	public ConcurrentHashMap<String, SakIMUdpBean> udpMap;
	public ConcurrentHashMap<Integer, SakIMUdpTempBean> udptMap;
	
	/**
	 * Destination of every packet sent by requestUdp. This class never assigns these fields;
	 * true_key goes into the access payload and true_code is the AES key for text messages.
	 */
	public String true_ip = "";
	public int true_port = 0;
	public int true_port_udp = 0;
	public String true_key = "";
	public String true_code = "";
	/**
	 * Starts at 5, and getAndIncrement gives each request its own number. SendImage uses
	 * incrementAndGet and so skips the current value. LogoutRun uses get, which does not advance
	 * the counter.
	 */
	private AtomicInteger index = new AtomicInteger(5);
	private Thread t;
	/**
	 * Volatile so the loop thread sees writes made by other threads. The loop handles these
	 * values: -1 calls ToEnd, 0 builds a SakIMLogin, 1 clears the maps and returns to 0, 2 and 6
	 * idle, 3 calls onLine, 4 and 5 count ticks. Any other value ends the loop.
	 */
	private volatile int state = -2;
	/**
	 * The state seen on the previous tick, used to detect a change once per second.
	 */
	private int old = -2;
	public int i_access = 0;
	public int i_alive = 0;
	/**
	 * Counted in one-second loop ticks. In normal mode a heartbeat goes out every 8 ticks and the
	 * session resets at 12; in long mode (i_long) the figures are 116 and 124.
	 */
	private int aliveTime = 8;
	private int aliveTime_limit = 12;
	private int longAliveTime = 116;
	private int longAliveTime_limit = 124;
	private boolean i_long = false;
	
	public SakIMLogin sakLogin = null;
	SakIMImage sakImage = null;
	public SakIMSAX sax = null;
	public SakIMRead imRead = null;
	public PoolThread pool = null;
	public UdpPoolThread udpPool = null;
	
	public OnStateChangeListener onStateChangeListener = null;
	public OnSendListener onSendListener = null;
	public OnGetMsgStateListener onGetMsgStateListener = null;
	public OnGetMsgListener onGetMsgListener = null;
	public OnGetMsgSListener onGetMsgSListener = null;
	public OnGetFFListener onGetFFListener = null;
	public OnGetFFSListener onGetFFSListener = null;
	public OnSendImageListener onSendImageListener = null;
	public OnGetNoticeListener onGetNoticeListener = null;
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric port. No socket or thread
	 * exists yet; Begin creates them. SakIMSAX receives this instance after the maps are already
	 * in place.
	 */
	public LimitIMRev(String ip,String port,String loginName,String password,String imei){
		this.ip = ip;
		this.port = Integer.parseInt(port);
		this.loginName = loginName;
		this.password = password;
		this.imei = imei;
		clearPool();
		sax = new SakIMSAX(this);
	}
	
	private void clearPool(){
		requestMap = new ConcurrentHashMap<Integer, SakIMUdpTempBean>();
		responseMap = new ConcurrentHashMap<Integer, SakIMBean>();
		getMap = new ConcurrentHashMap<Integer, SakIMBean>();
		udpMap = new ConcurrentHashMap<String, SakIMUdpBean>();
		udptMap = new ConcurrentHashMap<Integer, SakIMUdpTempBean>();
	}

	/**
	 * State is set to 0 before the thread starts, because the loop only runs while state is above
	 * -2. The first tick then builds a SakIMLogin. If the socket cannot be created, state stays -2
	 * and no thread starts.
	 */
	public void Begin() {
		try {
			theSocket = new DatagramSocket();
			theSocket.setReceiveBufferSize(1024 * 1024); 
			theSocket.setSendBufferSize(1024 * 1024); 
			state = 0;
			t = new Thread(this);
			t.start();
			imRead = new SakIMRead(this);
			pool = new PoolThread(this);
			udpPool = new UdpPoolThread(this);
		} catch (SocketException e) {
			e.printStackTrace();
			System.out.println("启动失败！");
		}
	}
	
	/**
	 * The logout packet is sent on its own thread. State is written directly, without setState, so
	 * the next loop tick sees -1 and calls ToEnd.
	 */
	public synchronized void End(){
		Logout();
		state = -1;
	}
	
	/**
	 * The finally block runs even when the catch returns. Setting state to -2 there ends the while
	 * loop in run, and Stop clears the helpers.
	 */
	private void ToEnd(){
		try {
			theSocket.close();
			theSocket.disconnect();
			t.stop();
		} catch (Exception e) {
			return;
		} finally{
			System.out.println("再见！");
			theSocket = null;
			t = null;
			Stop();
			state = -2;
		}
	}
	
	/**
	 * Clears the isRun flag on each helper and drops the reference to it.
	 */
	private void Stop(){
		if(imRead!=null){
    		imRead.isRun = false;
    		imRead = null;
    	}
    	if(pool!=null){
    		pool.isRun = false;
    		pool = null;
    	}
    	if(udpPool!=null){
    		udpPool.isRun = false;
    		udpPool = null;
    	}
	}
	
	/**
	 * Only takes effect while state is 0 or above. Once End sets -1 or ToEnd sets -2, calls from
	 * other code cannot restart the session.
	 */
	public synchronized void setState(int s){
		if(state>=0){
			this.state = s;
		}
	}
	
	public int getState(){
		return this.state;
	}
	
	// Packet layout: "$$", option, index, p_size, p_index, data length, data, XOR checksum (only when data is present)
	public byte[] protocolAssembly(byte option,int index,int p_size,int p_index,byte[] data){
		try {
			// Size is 19 header bytes, plus the data, plus one checksum byte when data is present.
			// For example, 10 data bytes give a 30-byte packet, while empty data gives 19 bytes
			// with no checksum. Null data throws inside the try, and the method returns null.
			int length = 0;
			if(data.length>0){
				length = data.length+1;
			}
			length = length + 19;
			byte[] bs = new byte[length];
			bs[0] = 36;
			bs[1] = 36;
			bs[2] = option;
			
			System.arraycopy(NumAByteArray.intToByte(index), 0, bs, 3, 4);
			System.arraycopy(NumAByteArray.intToByte(p_size), 0, bs, 7, 4);
			System.arraycopy(NumAByteArray.intToByte(p_index), 0, bs, 11, 4);
			System.arraycopy(NumAByteArray.intToByte(data.length), 0, bs, 15, 4);
			if(data.length>0){
				System.arraycopy(data, 0, bs, 19, data.length);
				// The checksum starts from the option byte and XORs each data byte in turn. For
				// example, option 0x10 with data {0x01, 0x02} gives 0x13.
				byte verifyValue = option;
				for(byte vb:data){
					verifyValue ^= vb;
				}
				bs[bs.length-1] = verifyValue;
			}
			return bs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Resolves true_ip on every call. Any failure, including a null socket or a null buffer, is
	 * caught and reported as false.
	 */
	public boolean requestUdp(SakIMUdpBean sub,boolean show){
		boolean isOk = false;
		try {
        	if(show){
        		System.out.println(" ----- send udp request ----- ");
        	}
    		byte[] buffer = protocolAssembly(sub.getOption(), sub.getIndex(), sub.getP_size(), sub.getP_index(), sub.getData());
    		
    		InetAddress server = InetAddress.getByName(true_ip);
    		DatagramPacket theOutput = new DatagramPacket(buffer,buffer.length,server,true_port_udp);
    		theSocket.send(theOutput);
    		isOk = true;
		} catch (Exception e) {
			System.out.println(" ----- send udp request error ----- ");
			e.printStackTrace();
		}
		return isOk;
	}
	
	/**
	 * The group goes into requestMap before sending, so the entry exists even when a send fails.
	 * Packets go out in list order with a 5 ms pause before each one, and sending stops at the
	 * first failure. A p_size of 0 sends nothing and returns false.
	 */
	public boolean requestUdpT(SakIMUdpTempBean sutb,boolean show){
		boolean isOk = false;
		requestMap.put(sutb.getIndex(), sutb);
		for(int i=0;i<sutb.getP_size();i++){
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isOk = requestUdp(sutb.getList().get(i),show);
			if(!isOk){
				break;
			}
		}
		return isOk;
	}

	public void onLine(){
		new Thread(new onLineRun()).start();
	}
	
	class onLineRun implements Runnable{
		@Override
		public void run() {
			// setState(4) is ignored if the session has already ended. While state is 4, the loop
			// counts ticks and calls onLine again after 8 of them.
			setState(4);
			System.out.println(" ----- 开始接入 ----- ");
			byte type = 0;
			byte[] keyb = true_key.getBytes();
			byte[] imeib = imei.getBytes();
			// Payload layout: a type byte of 0, then the key bytes, then the imei bytes, all in
			// the platform default charset. A 16-byte key and a 15-byte imei give 32 bytes.
			byte[] data = new byte[keyb.length+imeib.length+1];
			data[0] = type;
			System.arraycopy(keyb, 0, data, 1, keyb.length);
			System.arraycopy(imeib, 0, data, keyb.length+1, imeib.length);
			// A single packet (size 1, index 1) goes into list slot 0 of its group.
			SakIMUdpBean sub = new SakIMUdpBean((byte)2, index.getAndIncrement(), 1, 1, data);
			SakIMUdpTempBean sutb = new SakIMUdpTempBean(sub.getId(),sub.getOption(),sub.getIndex(),sub.getP_size());
			sutb.getList().set(sub.getP_index()-1, sub);
			requestUdpT(sutb,false);
		}
	}

	public void Alive(boolean show){
		new Thread(new AliveRun(show)).start();
	}
	
	class AliveRun implements Runnable{
		boolean show = false;
		public AliveRun(boolean show){
			this.show = show;
		}
		@Override
		public void run() {
			if(show){
				System.out.println(" ----- 开始心跳 ----- ");
			}
			byte[] data = new byte[0];
			// Option 1 with empty data frames to a 19-byte packet with no checksum.
			SakIMUdpBean sub = new SakIMUdpBean((byte)1, index.getAndIncrement(), 1, 1, data);
			SakIMUdpTempBean sutb = new SakIMUdpTempBean(sub.getId(),sub.getOption(),sub.getIndex(),sub.getP_size());
			sutb.getList().set(sub.getP_index()-1, sub);
			requestUdpT(sutb,false);
		}
	}
	
	public void Logout(){
		new Thread(new LogoutRun()).start();
	}
	
	class LogoutRun implements Runnable{
		@Override
		public void run() {
			System.out.println(" ----- 用户注销 ----- ");
			byte[] data = new byte[0];
			// Sent directly through requestUdp, so it is not recorded in requestMap.
			SakIMUdpBean sub = new SakIMUdpBean((byte)3, index.get(), 1, 1, data);
			requestUdp(sub,false);
		}
	}
	
	
	public void SendMsg(long id,String msg){
		new Thread(new SendMsgRun(id,msg)).start();
	}
	
	class SendMsgRun implements Runnable{
		long id;
		String msg;
		public SendMsgRun(long id,String msg){
			this.id = id;
			this.msg = msg;
		}
		@Override
		public void run() {
			try {
				// The text is UTF-8 encoded and then AES-encrypted with true_code into a String,
				// whose bytes become the body. If UTF-8 is unsupported, the body is empty.
				msg = AES.encrypt(msg.getBytes("UTF-8"), true_code);
			} catch (UnsupportedEncodingException e) {
				msg = "";
			}
			byte option = 0x10;
			byte mtype = 0x1;
			byte[] idb = NumAByteArray.longToByte(id);
			byte[] msgb = msg.getBytes();
			// Layout shared by the 0x10 senders: 8 bytes of recipient id, one type byte (1 text, 2
			// voice, 3 expression, 5 location), then the body.
			byte[] data = new byte[msgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(msgb, 0, data, 9, msgb.length);
			// Bodies larger than 492 bytes minus the 9-byte prefix are split into several packets
			// that share one index.
			SakIMUdpTempBean sutb = UdpToUdpT(option,index.getAndIncrement(),data);
			requestUdpT(sutb,false);
			System.out.println(" ----- 开始发文字，index:"+sutb.getIndex()+" ----- ");
		}
	}
	
	public void SendVoice(long id,byte[] voice){
		new Thread(new SendVoiceRun(id,voice)).start();
	}
	
	class SendVoiceRun implements Runnable{
		long id;
		byte[] voice;
		public SendVoiceRun(long id,byte[] voice){
			this.id = id;
			this.voice = voice;
		}
		@Override
		public void run() {
			byte option = 0x10;
			byte mtype = 0x2;
			byte[] idb = NumAByteArray.longToByte(id);
			// The caller's array is used as it is. A null voice throws on this worker thread and
			// is not caught.
			byte[] voiceb = voice;
			byte[] data = new byte[voiceb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(voiceb, 0, data, 9, voiceb.length);
			SakIMUdpTempBean sutb = UdpToUdpT(option,index.getAndIncrement(),data);
			requestUdpT(sutb,false);
			System.out.println(" ----- 开始发语音，index:"+sutb.getIndex()+" ----- ");
		}
	}
	
	public void SendImage(long id,byte[] small,byte[] big){
		// Runs no thread here. The work is handed to SakIMImage, and sakImage keeps only the most
		// recent one.
		sakImage = new SakIMImage(this,index.incrementAndGet(),id,small,big,true);
	}
	
	public void SendLocation(long id,String location){
		new Thread(new SendLocationRun(id,location)).start();
	}
	
	class SendLocationRun implements Runnable{
		long id;
		String location;
		public SendLocationRun(long id,String location){
			this.id = id;
			this.location = location;
		}
		@Override
		public void run() {
			byte option = 0x10;
			byte mtype = 0x5;
			byte[] idb = NumAByteArray.longToByte(id);
			byte[] locationb = location.getBytes();
			byte[] data = new byte[locationb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(locationb, 0, data, 9, locationb.length);
			SakIMUdpTempBean sutb = UdpToUdpT(option,index.getAndIncrement(),data);
			requestUdpT(sutb,false);
			System.out.println(" ----- 开始发位置，index:"+sutb.getIndex()+" ----- ");
		}
	}
	
	public void SendExp(long id,String exp){
		new Thread(new SendExpRun(id,exp)).start();
	}
	
	class SendExpRun implements Runnable{
		long id;
		String exp;
		public SendExpRun(long id,String exp){
			this.id = id;
			this.exp = exp;
		}
		@Override
		public void run() {
			byte option = 0x10;
			byte mtype = 0x3;
			byte[] idb = NumAByteArray.longToByte(id);
			byte[] expb = exp.getBytes();
			byte[] data = new byte[expb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(expb, 0, data, 9, expb.length);
			SakIMUdpTempBean sutb = UdpToUdpT(option,index.getAndIncrement(),data);
			requestUdpT(sutb,false);
			System.out.println(" ----- 开始发表情，index:"+sutb.getIndex()+" ----- ");
		}
	}
	
	public void SendRead(long uid,long mid){
		new Thread(new SendReadRun(uid,mid)).start();
	}
	
	class SendReadRun implements Runnable{
		long uid;
		long mid;
		public SendReadRun(long uid,long mid){
			this.uid = uid;
			this.mid = mid;
		}
		@Override
		public void run() {
			byte option = 0x11;
			byte[] uidb = NumAByteArray.longToByte(uid);
			byte[] midb = NumAByteArray.longToByte(mid);
			// Two longs, 8 bytes each, so this payload always fits in one packet.
			byte[] data = new byte[16];
			System.arraycopy(uidb, 0, data, 0, 8);
			System.arraycopy(midb, 0, data, 8, 8);
			SakIMUdpBean sub = new SakIMUdpBean(option, index.getAndIncrement(), 1, 1, data);
			SakIMUdpTempBean sutb = new SakIMUdpTempBean(sub.getId(),sub.getOption(),sub.getIndex(),sub.getP_size());
			sutb.getList().set(sub.getP_index()-1, sub);
			requestUdpT(sutb,false);
		}
	}
	
	public void SendFFRead(long mid){
		new Thread(new SendFFReadRun(mid)).start();
	}
	
	class SendFFReadRun implements Runnable{
		long mid;
		public SendFFReadRun(long mid){
			this.mid = mid;
		}
		@Override
		public void run() {
			byte option = 0x12;
			byte[] midb = NumAByteArray.longToByte(mid);
			// One 8-byte id, sent as a single packet with option 0x12.
			byte[] data = new byte[8];
			System.arraycopy(midb, 0, data, 0, 8);
			SakIMUdpBean sub = new SakIMUdpBean(option, index.getAndIncrement(), 1, 1, data);
			SakIMUdpTempBean sutb = new SakIMUdpTempBean(sub.getId(),sub.getOption(),sub.getIndex(),sub.getP_size());
			sutb.getList().set(sub.getP_index()-1, sub);
			requestUdpT(sutb,false);
		}
	}
	
	
	// Splits the payload into packets of at most 492 bytes each
	public SakIMUdpTempBean UdpToUdpT(byte option,int index,byte[] data){
		SakIMUdpTempBean sutb;
		if(data.length<=492){
			SakIMUdpBean sub = new SakIMUdpBean(option, index, 1, 1, data);
			sutb = new SakIMUdpTempBean(sub.getId(),sub.getOption(),sub.getIndex(),sub.getP_size());
			sutb.getList().set(sub.getP_index()-1, sub);
		}
		else{
			// Example: 1000 bytes gives a=2 and b=16, so size=3 with packets of 492, 492 and 16
			// bytes. 984 bytes gives b=0 and size=2, with no short tail.
			int a = data.length/492;
			int b = data.length%492;
			int size = b>0?(a+1):a;
			// The multi-packet group is built with 0 as its first argument, while the
			// single-packet branch passes sub.getId().
			sutb = new SakIMUdpTempBean(0,option,index,size);
			for(int i=1;i<=size;i++){
				byte[] temp;
				if(i==size && b>0){
					temp = new byte[b];
					System.arraycopy(data, (i-1)*492, temp, 0, b);
				}
				else{
					temp = new byte[492];
					System.arraycopy(data, (i-1)*492, temp, 0, 492);
				}
				SakIMUdpBean sub = new SakIMUdpBean(option, index, size, i, temp);
				sutb.getList().set(i-1, sub);
			}
		}
		return sutb;
	}
	
	@Override
	public void run() {
		// Each pass sleeps one second first, so all counters below count seconds. An exception in
		// a pass is printed and the loop goes on.
		while (state>-2) {
			try {
				Thread.sleep(1000);
				// On a change, the listener gets the old and new values. Counters for states just
				// left are reset, so re-entering 4 or 5 starts counting from zero.
				if(state!=old){
					if(onStateChangeListener!=null){
						onStateChangeListener.stateChange(old,state);
					}
					if(state!=4){
						i_access = 0;
					}
					if(state!=5){
						i_alive = 0;
					}
				}
				old = state;
				if(state==-1){
					ToEnd();
					continue;
				}
				else if(state==0){
					// A new SakIMLogin is built on every tick for as long as state stays 0.
					sakLogin = new SakIMLogin(this,true);
				}
				else if(state==1){
					clearPool();
					setState(0);
					continue;
				}
				else if(state==2){
					continue;
				}
				else if(state==3){
					onLine();
				}
				else if(state==4){
					i_access++;
					// After 8 ticks in state 4, the maps are cleared and state goes back to 3. The
					// next tick then calls onLine again.
					if(i_access==8){
						clearPool();
						i_access = 0;
						setState(3);
					}
				}
				else if(state==5){
					i_alive++;
					// In normal mode a heartbeat goes at ticks 8, 16 and so on. The continue skips
					// the limit check on those ticks; 12 and 124 are not multiples of their
					// intervals, so the limit is still reached.
					if(i_alive>0&&i_alive%(i_long?longAliveTime:aliveTime)==0){
						Alive(false);
						continue;
					}
					// On reaching the limit, state 1 clears the maps on the next tick and then
					// sets 0, which starts a new login.
					if(i_alive==(i_long?longAliveTime_limit:aliveTime_limit)){
						setState(1);
						i_alive = 0;
						continue;
					}
				}
				else if(state==6){
					continue;
				}
				else{
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the listener field. In this class only the state listener is null-checked before it
	 * is called.
	 */
	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}
	
	public void setOnSendListener(OnSendListener onSendListener) {
		this.onSendListener = onSendListener;
	}

	public void setOnGetMsgStateListener(OnGetMsgStateListener onGetMsgStateListener) {
		this.onGetMsgStateListener = onGetMsgStateListener;
	}
	
	public void setOnGetMsgListener(OnGetMsgListener onGetMsgListener) {
		this.onGetMsgListener = onGetMsgListener;
	}
	
	public void setOnGetMsgSListener(OnGetMsgSListener onGetMsgSListener) {
		this.onGetMsgSListener = onGetMsgSListener;
	}

	public void setOnGetFFListener(OnGetFFListener onGetFFListener) {
		this.onGetFFListener = onGetFFListener;
	}

	public void setOnGetFFSListener(OnGetFFSListener onGetFFSListener) {
		this.onGetFFSListener = onGetFFSListener;
	}

	public void setOnSendImageListener(OnSendImageListener onSendImageListener) {
		this.onSendImageListener = onSendImageListener;
	}
	
	public void setOnGetNoticeListener(OnGetNoticeListener onGetNoticeListener) {
		this.onGetNoticeListener = onGetNoticeListener;
	}

	public int getSelfUdpPort() {
		return selfUdpPort;
	}

	public void setSelfUdpPort(int selfUdpPort) {
		this.selfUdpPort = selfUdpPort;
	}

	public boolean isI_long() {
		return i_long;
	}

	/**
	 * Read on every loop tick, so switching between interval sets takes effect on the next second.
	 */
	public void setI_long(boolean i_long) {
		this.i_long = i_long;
	}
}
