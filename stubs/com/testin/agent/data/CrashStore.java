package com.testin.agent.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.testin.agent.report.ReportBody;

/**
 * Stand-in for the Testin crash SDK's CrashStore: the reports that could not be sent, kept in the
 * app's files (testin_crash.json, a JSON array, oldest first) until one goes along with a later
 * report. Index -1 means the report that load() returns (the oldest).
 */
public class CrashStore {
	private static final String FILE = "testin_crash.json";
	private static final Object LOCK = new Object();
	private final File file;

	public CrashStore(Context context) {
		this.file = new File(context.getFilesDir(), FILE);
	}

	/** 最早保存的一条报告，没有则为 null */
	public ReportBody load() {
		synchronized (LOCK) {
			JSONArray all = readAll();
			JSONObject o = all.optJSONObject(0);
			if (o == null)
				return null;
			ReportBody body = new ReportBody();
			body.setType(o.optString("type"));
			JSONObject content = o.optJSONObject("content");
			body.setContent(content == null ? new JSONObject() : content);
			return body;
		}
	}

	public void save(ReportBody body) {
		synchronized (LOCK) {
			JSONArray all = readAll();
			all.put(body.toJson());
			writeAll(all);
		}
	}

	public void remove(int index) {
		synchronized (LOCK) {
			JSONArray all = readAll();
			int i = index < 0 ? 0 : index;
			if (i < all.length()) {
				all.remove(i);
				writeAll(all);
			}
		}
	}

	/** 发送失败的次数记在报告里，报告仍然保留 */
	public void markFailed(int index) {
		synchronized (LOCK) {
			JSONArray all = readAll();
			JSONObject o = all.optJSONObject(index < 0 ? 0 : index);
			if (o != null) {
				try {
					o.put("failed", o.optInt("failed") + 1);
				} catch (Exception e) {
					return;
				}
				writeAll(all);
			}
		}
	}

	private JSONArray readAll() {
		if (!file.exists())
			return new JSONArray();
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] b = new byte[(int) file.length()];
			int n = 0;
			while (n < b.length) {
				int r = in.read(b, n, b.length - n);
				if (r < 0)
					break;
				n += r;
			}
			return new JSONArray(new String(b, 0, n, "UTF-8"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private void writeAll(JSONArray all) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(all.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			// 写不进去就丢掉这条
		}
	}
}
