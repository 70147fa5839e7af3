package com.testin.agent.data;

/**
 * Stand-in for the Testin crash SDK's CrashInfo: one crash (category 10, sent as "submit") or one
 * reported exception (category 11, "exception") with its stack trace and when and where it
 * happened.
 */
public class CrashInfo {
	private final int type;
	private final int category;
	private final String tag;
	private final String message;
	private final String detail;
	private final long time;
	private final String thread;

	public CrashInfo(int type, int category, String tag, String message, String detail, long time,
			String thread) {
		this.type = type;
		this.category = category;
		this.tag = tag;
		this.message = message;
		this.detail = detail;
		this.time = time;
		this.thread = thread;
	}

	public int getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}

	public String getTag() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public long getTime() {
		return time;
	}

	public String getThread() {
		return thread;
	}
}
