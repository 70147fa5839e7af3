/*
 * Runs a background loop that, every 5 ms, pairs pending requests with their responses and
 * dispatches one incoming packet to its listener. The request map and the response map on
 * LimitIMRev share Integer keys, and a request is consumed only once a response under the same key
 * exists. Each pass handles at most one matched pair plus one entry of the incoming map. Access
 * and keep-alive responses change the shared state or reset i_alive, while other packets are
 * decoded through sax and handed to whichever listener is set.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PoolThread implements Runnable {

	public Thread thread;
	public LimitIMRev limitImRev;
	public boolean isRun = false;

	/**
	 * isRun is set before the thread starts, so the loop condition holds on its first check.
	 */
	public PoolThread(LimitIMRev limitImRev) {
		this.limitImRev = limitImRev;
		isRun = true;
		thread = new Thread(this);
		thread.start();
		System.out.println(" ----- pool thread init ok ----- ");
	}
	
	@Override
	public void run() {
		// Loops until isRun is cleared or the state drops to -2 or below. An exception in one pass
		// is printed and the loop goes on, so one bad packet does not stop dispatching.
		while (limitImRev.getState() > -2 && isRun) {
			try {
				Thread.sleep(5);
				pool();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pool() throws IOException {
		ConcurrentHashMap<Integer, SakIMUdpTempBean> map = limitImRev.requestMap;
		ConcurrentHashMap<Integer, SakIMBean> rmap = limitImRev.responseMap;
		ConcurrentHashMap<Integer, SakIMBean> gmap = limitImRev.getMap;

		// Finds the first request key that already has a response. Unmatched requests stay queued
		// for later passes.
		Iterator<Map.Entry<Integer, SakIMUdpTempBean>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, SakIMUdpTempBean> entry = iter.next();
			Integer key = entry.getKey();
			if (rmap.get(key) == null) {
				continue;
			}
			SakIMUdpTempBean requestBean = map.get(key);
			SakIMBean sb = rmap.get(key);
			// The pair is removed from both maps before dispatch, so each response is handled only
			// once.
			iter.remove();
			map.remove(key);
			rmap.remove(key);
			
			if (sb.getOption() == -2) {
				byte res = limitImRev.sax.responseAccess(sb);
				if (res == 0) { //接入成功
					System.out.println(" ----- 接入成功 ----- ");
					limitImRev.setState(5);
				} else { //接入失败
					limitImRev.setState(1);
				}
			} else if (sb.getOption() == -1) {
				byte res = limitImRev.sax.responseAlive(sb);
				if (res == 0) { //保活成功
					limitImRev.i_alive = 0;
				} else { //保活失败
					limitImRev.setState(1);
				}
			} else if (sb.getOption() == -16) {
				String res = limitImRev.sax.responseSendMsg(sb);	
				
				if (limitImRev.onSendListener != null) {
					limitImRev.onSendListener.onSend(res, requestBean);
				}
			}
			
			// Only one matched pair is handled per pass. With the 5 ms sleep, each further matched
			// response waits at least one more pass.
			break;
		}
		
		// Takes one incoming entry per pass, in the map's iteration order rather than in arrival
		// order.
		Iterator<Map.Entry<Integer, SakIMBean>> getiter = gmap.entrySet().iterator();
		if (getiter.hasNext()) {
			Map.Entry<Integer, SakIMBean> entry = getiter.next();
			Integer key = entry.getKey();
			SakIMBean val = entry.getValue();
			getiter.remove();
			gmap.remove(key);
			
			if (val.getOption() == 10) { // 收到一条消息
				SakMsgBean smb = limitImRev.sax.getMsg(val);
				// Types 112 and 113 go to the state listener and never reach the message listener.
				if (smb.getType() == 112 || smb.getType() == 113) {
					if (limitImRev.onGetMsgStateListener != null) {
						limitImRev.onGetMsgStateListener.getMsgState(smb);
					}
				} else {
					if (limitImRev.onGetMsgListener != null) {
						limitImRev.onGetMsgListener.getMsg(smb);
					}
				}
			} else if (val.getOption() == 7) { // 收离线消息
				SakMsgBean[] smbs = limitImRev.sax.getOffMsgS(val);
				if (limitImRev.onGetMsgSListener != null) {
					limitImRev.onGetMsgSListener.getMsgS(smbs);
				}
			} else if (val.getOption() == 11) { // 收到一条消息（应答用）
				SakMsgBean smb = limitImRev.sax.getMsgS(val);
				if (limitImRev.onGetFFListener != null) {
					limitImRev.onGetFFListener.getFF(smb);
				}
			} else if (val.getOption() == 8) { // 收离线消息（应答用）
				SakMsgBean[] smbs = limitImRev.sax.getMsgSS(val);
				if (limitImRev.onGetFFSListener != null) {
					limitImRev.onGetFFSListener.getFFS(smbs);
				}
			} else if (val.getOption() == 15) { // 通知
				int[] notice = limitImRev.sax.getNotice(val);
				if (limitImRev.onGetNoticeListener != null) {
					if (notice != null)
						limitImRev.onGetNoticeListener.getNotice(notice);
				}
			}
			
		}
	}
}
