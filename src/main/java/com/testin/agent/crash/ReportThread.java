/*
 * Runs one crash report off the calling thread: it builds a category-10 CrashInfo, then sends it
 * or records it depending on the device mode.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashInfo;
import com.testin.agent.util.CrashRecorder;
import com.testin.agent.util.DeviceInfo;

class ReportThread extends Thread {
	final CrashHandler handler;
	private final int type;
	private final String message;
	private final String detail;

	ReportThread(CrashHandler handler, int type, String message, String detail) {
		this.handler = handler;
		this.type = type;
		this.message = message;
		this.detail = detail;
	}

	@Override
	public void run() {
		CrashInfo crashInfo = CrashRecorder.create(handler.context, type, 10,
				"", message, detail);

		// mode 0 sends the report, mode 1 only stores it locally
		switch (DeviceInfo.getMode(handler.context)) {
		case 0:
			handler.reportCrash(crashInfo);
			break;

		case 1:
			try {
				CrashRecorder.record(handler.context, crashInfo);
			} catch (Exception e) {
				CrashHandler.reportException(e);
			} finally {
				// Set even when recording throws, so submitSync stops waiting.
				handler.finished = true;
			}

			break;

		default:
			break;
		}

		// The thread was built without a Runnable target, so Thread.run does nothing here.
		super.run();
	}
}
