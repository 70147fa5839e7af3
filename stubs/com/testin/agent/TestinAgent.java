package com.testin.agent;

import android.content.Context;

import com.testin.agent.base.Logger;
import com.testin.agent.crash.CrashHandler;

/**
 * Stand-in for the Testin crash SDK's entry point (com.testin.agent.TestinAgent), which can't be
 * had. init keeps the app key and installs the SDK's CrashHandler as the default uncaught-exception
 * handler, as the SDK's own init does.
 */
public class TestinAgent {
	private static String appKey = "";

	public static void init(Context context, String key) {
		appKey = key == null ? "" : key;
		CrashHandler handler = CrashHandler.getInstance(context.getApplicationContext());
		if (Thread.getDefaultUncaughtExceptionHandler() != handler)
			Thread.setDefaultUncaughtExceptionHandler(handler);
		Logger.info("TestinAgent", "init " + appKey);
	}

	/** 本地调试：打开后 Logger.info 也写到 logcat */
	public static void setLocalDebug(boolean debug) {
		Logger.setDebug(debug);
	}

	public static String getAppKey() {
		return appKey;
	}
}
