package com.testin.agent.crash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Testin crash SDK's HttpSender: POSTs a JSON body to the report server and
 * returns its answer, or "" when it could not be sent. The tag ("submore" / "sdkcatch") goes as
 * the request's "tag" header.
 */
class HttpSender {
	static String post(String url, String body, String tag, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("tag", tag);
			byte[] data = body.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
			in.close();
			return bo.toString("UTF-8").trim();
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
