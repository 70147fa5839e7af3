/*
 * Reports crashes and serves as the uncaught-exception handler, passing each crash on to the
 * handler that was the default when the instance was built. submitSync starts a ReportThread and
 * polls the shared finished flag until reportCrash or the thread sets it. reportCrash posts the
 * new report together with one stored earlier, or records it locally when offline or when sending
 * fails.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.data.CrashInfo;
import com.testin.agent.data.CrashStore;
import com.testin.agent.base.Logger;
import com.testin.agent.report.ReportBody;
import com.testin.agent.util.CrashRecorder;
import com.testin.agent.util.DeviceInfo;
import com.testin.agent.util.ExceptionUtil;
import com.testin.agent.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context;
	/**
	 * The report thread writes this flag and submitSync polls it from another thread; volatile
	 * makes the write visible to the polling loop.
	 */
	volatile boolean finished = false;
	boolean exceptionReported = false;

	private CrashHandler(Context context) {
		this.context = context;
		initDefaultHandler();
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static CrashHandler getInstance(Context context) {
		if (instance == null)
			instance = new CrashHandler(context);

		return instance;
	}

	private void initDefaultHandler() {
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	void reportCrash(final CrashInfo crashInfo) {
		ReportBody reportBody = new ReportBody();
		final CrashStore store = new CrashStore(context);
		ReportBody storeReportBody = store.load();
		if (!NetUtil.isConnected(context)) {
			CrashRecorder.record(context, crashInfo);
			Logger.info("TesetinCrashHandler",
					"Current network is disconnected or disabled");
			finished = true;
			return;
		}

		// ReportThread always builds category 10, which gives a "submit" body; any category other
		// than 10 or 11 leaves the body's type and content unset.
		switch (crashInfo.getCategory()) {
		case 10:
			reportBody.setType("submit");
			reportBody.setContent(CrashRecorder.submitBody(crashInfo));
			break;

		case 11:
			reportBody.setType("exception");
			reportBody.setContent(CrashRecorder.exceptionBody(crashInfo));
			break;

		default:
			break;
		}

		// the new report goes first, a previously stored one is sent along
		JSONArray bodies = new JSONArray();
		bodies.put(reportBody.toJson());
		if (storeReportBody != null)
			bodies.put(storeReportBody.toJson());

		try {
			ExceptionUtil.reset(null);
			int networkTimeout = 30000;
			String url = NetUtil.buildUrl("/cpi/crash");
			String responseText = HttpSender.post(url, bodies.toString(),
					"submore", networkTimeout);
			if (TextUtils.isEmpty(responseText)) {
				CrashRecorder.record(context, crashInfo);
				// The finally block still sets finished on this early return, so a waiting
				// submitSync is released.
				return;
			}

			JSONObject responseJson = new JSONObject(responseText);
			// Code 0 means accepted and drops the stored report; any other value records the new
			// report locally and marks the stored one failed.
			switch (responseJson.getInt("en")) {
			case 0:
				if (null != storeReportBody)
					store.remove(-1);

				break;

			default:
				CrashRecorder.record(context, crashInfo);
				if (null != storeReportBody)
					store.markFailed(-1);

				break;
			}
		} catch (Exception e) {
			CrashRecorder.record(context, crashInfo);
			reportException(e);
		} finally {
			this.finished = true;
		}
	}

	public static void reportException(Exception e) {
		try {
			JSONObject exception = new JSONObject();
			exception.put("et", ExceptionUtil.stackTraceOf(e));

			HttpSender.post(NetUtil.buildUrl("/cpi/crash"), exception.toString(),
					"sdkcatch", 30000);
		} catch (Exception ex) {
			Logger.error("TesetinCrashHandler", "Exception: " + ex.toString());
		}
	}

	public void submitSync(int crash, String message, String detail) {
		if (context == null) {
			reportException(new Exception("mContext is null"));
			return;
		}

		ExceptionUtil.reset(null);
		// Cleared before the thread starts, so a true value left from an earlier report does not
		// end the wait at once.
		finished = false;
		new ReportThread(this, crash, message, detail).start();

		// wait until the report thread has finished
		while (!finished) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	public void submitAsync(int crash, String message, String detail) {
		if (context == null)
			return;

		if (exceptionReported) {
			Logger.error("TesetinCrashHandler", "Exception info is reported");
			return;
		}

		ExceptionUtil.reset(null);
		new AsyncReportThread(this, crash, message, detail).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// A crash arriving after a report has completed kills the process directly and skips the
		// saved default handler.
		if (this.finished) {
			Logger.error("TesetinCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		submitSync(0, ExceptionUtil.stackTraceOf(throwable), "");
		this.defaultHandler.uncaughtException(thread, throwable);
	}
}
