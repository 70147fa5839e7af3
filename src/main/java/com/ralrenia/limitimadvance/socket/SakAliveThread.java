/*
 * Runs a background loop that keeps going while the manager's state is 3 or higher. Each pass
 * sleeps SakConfig.SOCKET_ALIVETIME and then, only while the state is exactly 4, sends an empty
 * frame through SakIM. The constructor starts the thread and sets state 4.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.SakConfig;

import java.io.IOException;

public class SakAliveThread implements Runnable {

	private SakManager sm;
	private SakIM sakIm;
	private Thread thread;

	public SakAliveThread(SakManager sm, SakIM sakIm) {
		this.sm = sm;
		this.sakIm = sakIm;
		try {
			this.thread = new Thread(this);
			this.thread.start();
			this.sm.setState(4);
			System.out.println(" ----- alive thread init ok ----- ");
		} catch (Exception e) {
			System.out.println(" ----- alive thread init error ----- ");
			e.printStackTrace();
			this.thread = null;
		}
	}

	public void run() {
		while (sm.getState() >= 3) {
			try {
				Thread.sleep(SakConfig.SOCKET_ALIVETIME);
				this.keepAlive();
			} catch (Exception e) {
				// Failures are only printed, so the loop goes on until the state drops below 3.
				e.printStackTrace();
			}
		}
	}

	public void keepAlive() {
		if (sm.getState() == 4) {
			byte type = 0;
			byte option = 9;
			try {
				byte[] data = "".getBytes();
				// Fixed index 999999 and option 9 with no payload make a 12-byte frame, and
				// SakIM.request skips its log line for option 9.
				this.sakIm.request(type, 999999, option, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SakManager getSm() {
		return sm;
	}

	public void setSm(SakManager sm) {
		this.sm = sm;
	}
}
