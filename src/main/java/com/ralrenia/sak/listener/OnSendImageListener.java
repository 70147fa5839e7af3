package com.ralrenia.sak.listener;

public interface OnSendImageListener{
	public void onSendImage(String result, long mid, byte[] bytes, byte[] bytesbig);
}
