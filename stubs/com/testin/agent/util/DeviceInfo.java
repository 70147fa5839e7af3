package com.testin.agent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Stand-in for the Testin crash SDK's DeviceInfo: the app's version and the device, put into each
 * report, and the report mode (0 = send, 1 = keep locally only; this stand-in always sends).
 */
public class DeviceInfo {
	public static int getVersionCode(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null ? 0 : pi.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null || pi.versionName == null ? "" : pi.versionName;
	}

	public static int getMode(Context context) {
		return 0;
	}

	public static String getModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}
}
