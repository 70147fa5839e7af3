package com.testin.agent.util;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.testin.agent.TestinAgent;
import com.testin.agent.data.CrashInfo;
import com.testin.agent.data.CrashStore;
import com.testin.agent.report.ReportBody;

/**
 * Stand-in for the Testin crash SDK's CrashRecorder: builds a CrashInfo and the report contents
 * ("submit" for a crash, "exception" for a reported exception), and keeps a report that could not
 * be sent in the CrashStore.
 */
public class CrashRecorder {
	public static final int CATEGORY_CRASH = 10;
	public static final int CATEGORY_EXCEPTION = 11;

	private static String versionName = "";
	private static int versionCode = 0;

	public static CrashInfo create(Context context, int type, int category, String tag,
			String message, String detail) {
		if (context != null) {
			versionName = DeviceInfo.getVersionName(context);
			versionCode = DeviceInfo.getVersionCode(context);
		}
		return new CrashInfo(type, category, tag, message, detail, System.currentTimeMillis(),
				Thread.currentThread().getName());
	}

	public static void record(Context context, CrashInfo info) {
		ReportBody body = new ReportBody();
		if (info.getCategory() == CATEGORY_EXCEPTION) {
			body.setType("exception");
			body.setContent(exceptionBody(info));
		} else {
			body.setType("submit");
			body.setContent(submitBody(info));
		}
		new CrashStore(context).save(body);
	}

	public static JSONObject submitBody(CrashInfo info) {
		return body(info);
	}

	public static JSONObject exceptionBody(CrashInfo info) {
		return body(info);
	}

	private static JSONObject body(CrashInfo info) {
		JSONObject o = new JSONObject();
		try {
			o.put("appKey", TestinAgent.getAppKey());
			o.put("type", info.getType());
			o.put("category", info.getCategory());
			o.put("tag", info.getTag());
			o.put("stack", info.getMessage());
			o.put("detail", info.getDetail());
			o.put("time", info.getTime());
			o.put("thread", info.getThread());
			o.put("versionName", versionName);
			o.put("versionCode", versionCode);
			o.put("model", DeviceInfo.getModel());
			o.put("os", DeviceInfo.getOsVersion());
		} catch (JSONException e) {
			// 键都是固定的字符串，不会发生
		}
		return o;
	}
}
