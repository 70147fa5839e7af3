package com.ralrenia.limitimadvance.aidl;

// IMService 回调聊天界面
interface forActivity {
	int performAction();
	void exit();
	void performAction2(String msg);
	void performAction3(int type);
	void performAction4(String cho);
}
