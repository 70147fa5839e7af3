/*
 * Callback that receives an array of decoded message beans, which PoolThread sends here for option
 * 8 packets.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakMsgBean;

public interface OnGetFFSListener{
	public void getFFS(SakMsgBean[] beans);
}
