package com.testin.agent.base;

import android.util.Log;

/**
 * Stand-in for the Testin crash SDK's Logger: info lines only while local debug is on, errors
 * always, both to logcat.
 */
public class Logger {
	private static volatile boolean debug = false;

	public static void setDebug(boolean on) {
		debug = on;
	}

	public static void info(String tag, String msg) {
		if (debug)
			Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
