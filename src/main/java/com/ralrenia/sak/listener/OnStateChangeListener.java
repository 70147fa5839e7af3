/*
 * Callback that receives a previous integer state and the new one.
 */
package com.ralrenia.sak.listener;

public interface OnStateChangeListener{
	public void stateChange(int preState, int curState);
}
