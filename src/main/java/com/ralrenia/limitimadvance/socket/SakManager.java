/*
 * Drives the client session as a polled state machine and builds the binary request payloads sent
 * over it. Start() sets state 0 and launches run(), which wakes every SakConfig.STATEVIEW_SLEEP
 * ms. In state 0 run() fetches a server address through GetUrl, in state 1 it logs in there, in
 * state 3 it creates a keep-alive thread, and in states 2 and 4 it takes no action. The Send*,
 * Get*Read and QueryHistory methods act only in state 4; each sends a SakIMBean through sakIm and
 * records it in requestMap. The remaining public methods pass results to the IMService when one is
 * set.
 */
package com.ralrenia.limitimadvance.socket;

import android.annotation.SuppressLint;

import com.ralrenia.limitimadvance.IMService;
import com.ralrenia.limitimadvance.ImBean;
import com.ralrenia.util.AES;
import com.ralrenia.util.MD5;
import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;

import java.io.IOException;
import java.util.HashMap;

public class SakManager implements Runnable{
	
	private SakGet sakGet;
	private SakGetRead sakGetRead;
	private SakIM sakIm;
	private SakIMRead sakImRead;
	private SakAliveThread sakAlive;
	private SakPoolThread sakPool;
	//state -1:exit | 0:geting | 1:getd | 2:conning | 3:conned | 4:logged 
	private int state = -1;
	private String userName = "";
	private String password = "";
	/**
	 * Key argument for AES.encrypt on every message payload; empty until setCode is called.
	 */
	private String code = "";
	/**
	 * Session key received in GetUrl and sent with Login.
	 */
	private String key = "";
	private String ip = "";
	private int port = 0;
	/**
	 * Sequence number for outgoing requests and their requestMap key; starts at 1, and each send
	 * takes the current value, then increments it.
	 */
	private int index = 1;
	
	private IMService service = null;
	
	@SuppressLint("UseSparseArrays") 
	public SakManager(String userName,String password,IMService service){
		this.userName = userName;
		this.password = password;
		this.requestMap = new HashMap<Integer,SakIMBean>();
		this.responseMap = new HashMap<Integer,SakIMBean>();
		this.getMap = new HashMap<Integer,SakIMBean>();
		this.service = service;
	}
	
	/**
	 * Returns false and leaves both references null when construction throws IOException; GetUrl
	 * then gets no response and sets state -1.
	 */
	public boolean initGet() {
		try {
			sakGet = null;
			sakGetRead = null;
			sakGet = new SakGet(this);
			sakGetRead = new SakGetRead(this, sakGet);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			sakGet = null;
			sakGetRead = null;
		}			
		return false;
	}
	
	/**
	 * On failure Login sends nothing and state stays 1, so run() retries on its next tick.
	 */
	public boolean initIm(String ip, int port) {
		try {
			sakIm = null;
			sakImRead = null;
			sakIm = new SakIM(this, ip, port);
			sakImRead = new SakIMRead(this, sakIm);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			sakIm = null;
			sakImRead = null;
		}
		return false;
	}
	
	public void Start(){
		//开始执行状态管理的代码
		state = 0;
		thread = new Thread(this);
		thread.start();
		//启动发图片的线程池
		sakPool = new SakPoolThread(this);
	}
	
	public void Stop(){
		// Setting -1 first makes run() leave its loop and stops setState from changing the state
		// later; the sockets are then closed with disconnect(true).
		state = -1;
		if(sakIm!=null){
			sakIm.disconnect(true);
		}
		if(sakGet!=null){
			sakGet.disconnect(true);
		}
		thread = null;
		sakAlive = null;
		sakPool = null;
		TestState();
	}
	
	public String GetUrl(String userName,String password) throws IOException{
		String url = "";
		SakGetBean sgb = null;
		if(this.initGet()){
			byte type = (byte) 0x0C;
			// Credential payload is the user name followed directly by the MD5 of the password
			// bytes.
			byte[] data = (userName+MD5.getMD5(password.getBytes())).getBytes();
			sakGet.request(type, data);
			sgb = sakGetRead.read(); //wait here
			sakGet.disconnect();
			url = sgb.getUrl();
			
			System.out.println(url);
			System.out.println(sgb.getKey());
		}
		// Result 0 with a two-part url such as "host:8080" stores ip "host", port 8080 and the
		// key, then moves to state 1. A url with no colon or several colons sets state 0, so run()
		// fetches again. A non-numeric port throws to run()'s catch with state still 0. Result 5
		// ends the session through Exit(); any other result, or a failed initGet, sets -1.
		if(sgb!=null&&sgb.getResult()==0){
			if(url.split(":").length==2){
				ip = url.split(":")[0];
				port = Integer.parseInt(url.split(":")[1]);
				key = sgb.getKey();
				setState(1);								
			}else{
				setState(0);
			}				
		}else if(sgb!=null&&sgb.getResult()==5){
			state = -1;
			Exit();
		}else{
			state = -1;			
		}
		return url;
	}
	
	public void Login(String ip,int port,String codeType,String key) throws IOException{
		if(this.initIm(ip, port)){
			setState(2);
			// Payload: the codeType bytes, a zero user-type byte, the key length in 32-byte units,
			// then the key. For example, "AES" with a 64-byte key gives 69 bytes, with 0 at offset
			// 3, 2 at offset 4 and the key from offset 5.
			byte type = 10;
			byte[] codeData = codeType.getBytes();
			byte userType = (byte) 0;
			byte keyLength = (byte) (key.getBytes().length/32);
			byte[] keyData = key.getBytes();
			byte[] data = new byte[codeData.length+keyData.length+2];
			System.arraycopy(codeData, 0, data, 0, codeData.length);
			data[codeData.length+0] = userType;
			data[codeData.length+1] = keyLength;
			System.arraycopy(keyData, 0, data, codeData.length+2, keyData.length);
			SakIMBean sb = new SakIMBean((byte) 0,index,type,data);
			sakIm.request(sb);
			index++;
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void Logout() throws IOException{
		if(state==4){
			byte option = 11;
			byte[] data = "".getBytes();
			// Uses the fixed index 888888 and leaves the counter unchanged.
			SakIMBean sb = new SakIMBean((byte) 0,888888,option,data);
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}		
	}
	
	public void SendMSG(long id,long uid,String msg) throws IOException{
		if(state==4){
			// Payload: the 8-byte uid, a media-type byte, then the encrypted text. For example, a
			// 24-byte cipher string gives 33 bytes.
			msg = AES.encrypt(msg.getBytes(), code);
			byte option = 0x10;
			byte mtype = 0x01;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] msgb = msg.getBytes();
			byte[] data = new byte[msgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(msgb, 0, data, 9, msgb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void SendIMG(long id,long uid,byte[] img) throws IOException{
		if(state==4){
			// Same layout as SendMSG, with media type 0x03 and the encrypted image bytes.
			String imgs = AES.encrypt(img, code);
			byte option = 0x10;
			byte mtype = 0x03;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] imgb = imgs.getBytes();
			byte[] data = new byte[imgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(imgb, 0, data, 9, imgb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void SendVoice(long id,long uid,byte[] voice) throws IOException{
		if(state==4){
			// Same layout as SendMSG, with media type 0x02.
			String voices = AES.encrypt(voice, code);
			byte option = 0x10;
			byte mtype = 0x02;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] voiceb = voices.getBytes();
			byte[] data = new byte[voiceb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(voiceb, 0, data, 9, voiceb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);			
		}
	}
	
	public void SendBig(long id,long uid) throws IOException{
		if(state==4){			
			byte option = 0x40;
			// The payload is only the 8-byte uid, under option 0x40.
			byte[] idb = NumAByteArray.longToByte(uid);			
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,idb);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void SendBigBig(long id,String key,byte[] img,byte[] big,String ip,String port) throws IOException{
		if(state==4){			
			// Layout: the first 8 key bytes, a 4-byte img length, img, then big. For example, 100
			// img bytes and 1000 big bytes give 1112 bytes, with big starting at 112. The key must
			// encode to at least 8 bytes or arraycopy throws.
			byte[] keyb = key.getBytes();
			int imgLength = img.length;
			int bigLength = big.length;
			byte[] imgLengthb = NumAByteArray.intToByte(imgLength);
			byte[] data = new byte[imgLength+bigLength+12];
			System.arraycopy(keyb, 0, data, 0, 8);
			System.arraycopy(imgLengthb, 0, data, 8, 4);
			System.arraycopy(img, 0, data, 12, imgLength);
			System.arraycopy(big, 0, data, 12+imgLength, bigLength);				
			// The upload runs on its own thread and is not put in requestMap; its outcome returns
			// through BigBigOK.
			SakImg si = new SakImg(this,id,data,ip,port);
			Thread t = new Thread(si);
			t.start();
		}
	}
	
	public void SendMSGGroup(long id,long uid,String msg) throws IOException{
		if(state==4){
			msg = AES.encrypt(msg.getBytes(), code);
			// Group variant of SendMSG: same payload, option 0x20 instead of 0x10.
			byte option = 0x20;
			byte mtype = 0x01;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] msgb = msg.getBytes();
			byte[] data = new byte[msgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(msgb, 0, data, 9, msgb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void SendIMGGroup(long id,long uid,byte[] img) throws IOException{
		if(state==4){
			// Group variant of SendIMG, under option 0x20.
			String imgs = AES.encrypt(img, code);
			byte option = 0x20;
			byte mtype = 0x03;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] imgb = imgs.getBytes();
			byte[] data = new byte[imgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(imgb, 0, data, 9, imgb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void SendVoiceGroup(long id,long uid,byte[] voice) throws IOException{
		if(state==4){
			// Group variant of SendVoice, under option 0x20.
			String voices = AES.encrypt(voice, code);
			byte option = 0x20;
			byte mtype = 0x02;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] voiceb = voices.getBytes();
			byte[] data = new byte[voiceb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(voiceb, 0, data, 9, voiceb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);			
		}
	}
	
	public void SendBigGroup(long id,long uid) throws IOException{
		if(state==4){			
			// Group variant of SendBig, under option 0x41.
			byte option = 0x41;
			byte[] idb = NumAByteArray.longToByte(uid);			
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,idb);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	private HashMap<Integer,SakIMBean> requestMap;
	private HashMap<Integer,SakIMBean> responseMap;
	private HashMap<Integer,SakIMBean> getMap;
	
	private Thread thread;
	
	@SuppressLint("UseSparseArrays") 
	public SakManager(String userName,String password){		
		this.userName = userName;
		this.password = password;
		this.requestMap = new HashMap<Integer,SakIMBean>();
		this.responseMap = new HashMap<Integer,SakIMBean>();
		this.getMap = new HashMap<Integer,SakIMBean>();
	}
	
	public void GetMsgRead(long uid,long mid) throws IOException{
		if(state==4){
			byte option = 0x11;
			byte[] uidb = NumAByteArray.longToByte(uid);
			byte[] midb = NumAByteArray.longToByte(mid);
			// 16-byte payload: uid then mid; the bean id is 0.
			byte[] data = new byte[16];
			System.arraycopy(uidb, 0, data, 0, 8);
			System.arraycopy(midb, 0, data, 8, 8);
			SakIMBean sb = new SakIMBean(0,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void GetFFRead(long mid) throws IOException{
		if(state==4){
			byte option = 0x30;
			// The payload is only the 8-byte mid.
			byte[] midb = NumAByteArray.longToByte(mid);
			SakIMBean sb = new SakIMBean(0,(byte) 0,index,option,midb);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}

	public void SendClick(long uid,String key) throws IOException{
		if(state==4){
			long id = uid;
			// Sent as an encrypted text message, the same as SendMSG, with the uid also used as
			// the bean id.
			String msg = "clickkey:"+key;
			msg = AES.encrypt(msg.getBytes(), code);
			byte option = 0x10;
			byte mtype = 0x01;
			byte[] idb = NumAByteArray.longToByte(uid);
			byte[] msgb = msg.getBytes();
			byte[] data = new byte[msgb.length+9];
			System.arraycopy(idb, 0, data, 0, 8);
			data[8] = mtype;
			System.arraycopy(msgb, 0, data, 9, msgb.length);
			SakIMBean sb = new SakIMBean(id,(byte) 0,index,option,data);
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
	
	public void QueryHistory(long uid,long mid) throws IOException{
		if(state==4){
			byte option = 0x35;
			byte[] uidb = NumAByteArray.longToByte(uid);
			byte[] midb = NumAByteArray.longToByte(mid);
			byte type = 0x01;
			// 17 bytes: uid, mid, then the type byte 1.
			byte[] data = new byte[17];
			System.arraycopy(uidb, 0, data, 0, 8);
			System.arraycopy(midb, 0, data, 8, 8);
			data[16] = type;
			SakIMBean sb = new SakIMBean(0,(byte) 0,index,option,data);
			sb.show();
			index++;
			sakIm.request(sb);
			requestMap.put(sb.getIndex(), sb);
		}
	}
		
	public void GetMsg(ImBean ib){
		if(service!=null){
			service.GetSakMsg(ib);
		}
	}
	
	public void GetMsgs(ImBean[] ibs){
		for(ImBean ib:ibs){
			GetMsg(ib);
		}
	}
	
	/**
	 * GetIMG, GetVoice and GetBig all go through GetMsg to service.GetSakMsg.
	 */
	public void GetIMG(ImBean ib){
		GetMsg(ib);
	}
	
	public void GetVoice(ImBean ib){
		GetMsg(ib);
	}
	
	public void GetBig(ImBean ib){
		GetMsg(ib);
	}
	
	public void GetFF(ImBean ib){
		if(service!=null){
			service.GetSakFF(ib);
		}
	}
	
	public void GetFFs(ImBean[] ibs){
		for(ImBean ib:ibs){
			GetFF(ib);
		}
	}

	public void SendOK(long id,long mid,int state,String times){
		if(service!=null){
			service.SendResult(id, mid,state,times);
		}
	}
	
	public void BigOK(long id,String key,String ip,String port){
		if(service!=null){
			service.BigResult(id, key,ip,port);
		}
	}
	
	public void BigBigOK(long id,long mid,boolean result,String times){
		if(service!=null){
			service.BigBigResult(id, mid,result,times);
		}
	}
	
	public void SendStateOK(long mid,int state){
		if(service!=null){
			service.SendStateResult(mid, state);
		}
	}
	
	public void showText(String s){
		if(service!=null){
			service.showText(s);
		}
	}
	
	public void TestState(){
		if(service!=null){
			service.showState();
		}
	}
	
	public void Exit(){
		if(service!=null){
			service.Exit();
		}
	}
	
	/**
	 * Formats signed byte values as, for example, [1,-2,3]; an empty array gives [].
	 */
	private String showBytes(byte[] b){
		String res = "[";
		for(int i=0;i<b.length;i++){
			if(i!=0){
				res += ",";
			}
			res += b[i];
		}
		return res+= "]";
	}

	@Override
	public void run() {
		int old = -1;
		//循环，检查状态并进行对应的操作
		while(state!=-1){
			try {
				Thread.sleep(SakConfig.STATEVIEW_SLEEP);			
				if(service!=null){
					// The state view refreshes only on entering or leaving state 4.
					if(state!=old && state==4){
						TestState();
					}else if(state!=old && old==4){
						TestState();
					}
					old = state;				
					// In state 0 with an empty user name or password, the loop only waits.
					if(state==0&&!userName.isEmpty()&&!password.isEmpty()){
						GetUrl(userName, password);
					}else if(state==1){
						Login(ip, port, "AES", key);
					}else if(state==3){
						//keep alive
						sakAlive = new SakAliveThread(this,sakIm);
					}
				}else{
					System.out.println("service is null");
					Stop();
					break;
				}
			} catch (Exception e) {
				// Exceptions from GetUrl or Login are printed, and the loop continues in the same
				// state.
				e.printStackTrace();
			}	
		}
	}
	
	public SakGet getSakGet() {
		return sakGet;
	}

	public void setSakGet(SakGet sakGet) {
		this.sakGet = sakGet;
	}

	public SakGetRead getSakGetRead() {
		return sakGetRead;
	}

	public void setSakGetRead(SakGetRead sakGetRead) {
		this.sakGetRead = sakGetRead;
	}

	public SakIM getSakIm() {
		return sakIm;
	}

	public void setSakIm(SakIM sakIm) {
		this.sakIm = sakIm;
	}

	public SakIMRead getSakImRead() {
		return sakImRead;
	}

	public void setSakImRead(SakIMRead sakImRead) {
		this.sakImRead = sakImRead;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		// Stop() 之后状态保持 -1，其他线程不能把它改回来（否则会用新地址重新登录）
		if(this.state!=-1) this.state = state;
	}
	
	public SakAliveThread getSakAlive() {
		return sakAlive;
	}

	public void setSakAlive(SakAliveThread sakAlive) {
		this.sakAlive = sakAlive;
	}

	public HashMap<Integer, SakIMBean> getResponseMap() {
		return responseMap;
	}

	public void setResponseMap(HashMap<Integer, SakIMBean> responseMap) {
		this.responseMap = responseMap;
	}

	public HashMap<Integer, SakIMBean> getGetMap() {
		return getMap;
	}

	public void setGetMap(HashMap<Integer, SakIMBean> getMap) {
		this.getMap = getMap;
	}

	public HashMap<Integer, SakIMBean> getRequestMap() {
		return requestMap;
	}

	public void setRequestMap(HashMap<Integer, SakIMBean> requestMap) {
		this.requestMap = requestMap;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SakPoolThread getSakPool() {
		return sakPool;
	}

	public void setSakPool(SakPoolThread sakPool) {
		this.sakPool = sakPool;
	}

	public IMService getService() {
		return service;
	}

	public void setService(IMService service) {
		this.service = service;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
