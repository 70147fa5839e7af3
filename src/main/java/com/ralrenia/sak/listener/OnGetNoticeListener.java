/*
 * Callback for a notice decoded as an int array, called for option 15 packets only when decoding
 * gives a non-null result.
 */
package com.ralrenia.sak.listener;

public interface OnGetNoticeListener{
	public void getNotice(int[] notice);
}
