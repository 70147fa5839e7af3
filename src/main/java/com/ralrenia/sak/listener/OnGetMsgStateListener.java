/*
 * Callback for option 10 messages of type 112 or 113, which PoolThread sends here instead of to
 * the message listener.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakMsgBean;

public interface OnGetMsgStateListener{
	public void getMsgState(SakMsgBean bean);
}
