package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrenia.util.SakConfig;

/**
 * Stand-in for the Testin crash SDK's NetUtil: whether the device is online, and the report
 * server's URLs. SERVER ("http://host:port") is the setting that points reports at a server; when
 * it is null they go to the app's API server (SakConfig.IP, API_PORT), where the stand-in server
 * answers /cpi/crash.
 */
public class NetUtil {
	public static volatile String SERVER = null;

	public static boolean isConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static String buildUrl(String path) {
		String server = SERVER;
		if (server == null)
			server = "http://" + SakConfig.IP + ":" + SakConfig.API_PORT;
		return server + path;
	}
}
