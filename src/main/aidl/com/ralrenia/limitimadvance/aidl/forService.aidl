package com.ralrenia.limitimadvance.aidl;

import com.ralrenia.limitimadvance.aidl.forActivity;

// 聊天界面调用 IMService
interface forService {
	void registerTestCall(forActivity cb);
	void showState();
	int getState();
	String getCode();
	void sendMSG(long uid, String msg);
	void sendMSGToGroup(long gid, String msg);
	void sendExp(long uid, String exp);
	void sendLoc(long uid, String loc);
	void sendVoice(long uid, String voice);
	void sendVoiceToGroup(long gid, String voice);
	void sendBig(long uid, String small, String big);
	void sendBigToGroup(long gid, String small, String big);
	void sendClick(long uid, String key);
	void GetMsgRead(long uid, long mid);
	void GetFFRead(long mid);
}
