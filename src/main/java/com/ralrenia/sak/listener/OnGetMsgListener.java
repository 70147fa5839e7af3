/*
 * Callback for one incoming message, called by PoolThread for option 10 packets whose type is
 * neither 112 nor 113.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakMsgBean;

public interface OnGetMsgListener{
	public void getMsg(SakMsgBean bean);
}
