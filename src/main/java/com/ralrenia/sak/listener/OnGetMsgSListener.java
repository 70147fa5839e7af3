/*
 * Callback for the batch of offline messages that PoolThread decodes from option 7 packets.
 */
package com.ralrenia.sak.listener;

import com.ralrenia.sak.socket.SakMsgBean;

public interface OnGetMsgSListener{
	public void getMsgS(SakMsgBean[] beans);
}
