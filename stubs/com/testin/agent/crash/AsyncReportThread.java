package com.testin.agent.crash;

import com.testin.agent.util.CrashRecorder;

/**
 * Stand-in for the Testin crash SDK's AsyncReportThread: reports an exception the app hands over
 * (category 11, "exception") without making the caller wait.
 */
class AsyncReportThread extends Thread {
	private final CrashHandler handler;
	private final int type;
	private final String message;
	private final String detail;

	AsyncReportThread(CrashHandler handler, int type, String message, String detail) {
		this.handler = handler;
		this.type = type;
		this.message = message;
		this.detail = detail;
	}

	@Override
	public void run() {
		handler.reportCrash(CrashRecorder.create(handler.context, type,
				CrashRecorder.CATEGORY_EXCEPTION, "", message, detail));
	}
}
