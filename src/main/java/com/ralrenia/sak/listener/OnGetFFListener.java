/*
 * Callback that receives one decoded message bean, which PoolThread sends here for option 11
 * packets.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakMsgBean;

public interface OnGetFFListener{
	public void getFF(SakMsgBean bean);
}
