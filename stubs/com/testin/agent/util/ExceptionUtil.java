package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Testin crash SDK's ExceptionUtil: a throwable's stack trace as text. reset()
 * clears the SDK's pending-error state, which this stand-in does not keep.
 */
public class ExceptionUtil {
	public static void reset(Throwable t) {
	}

	public static String stackTraceOf(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
