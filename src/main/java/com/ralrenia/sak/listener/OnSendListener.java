/*
 * Callback that receives the decoded send result and its original request once PoolThread matches
 * an option -16 response.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakIMUdpTempBean;

public interface OnSendListener{
	public void onSend(String result, SakIMUdpTempBean request);
}
