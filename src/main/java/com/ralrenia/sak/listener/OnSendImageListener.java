/*
 * Callback that runs on the image upload thread when sending ends, with the result string, the id
 * and both image byte arrays.
 */
package com.ralrenia.sak.listener;

public interface OnSendImageListener{
	public void onSendImage(String result, long uid, byte[] bytes, byte[] bytesbig);
}
