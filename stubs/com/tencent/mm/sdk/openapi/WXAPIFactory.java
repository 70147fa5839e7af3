package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (the WeChat app and its SDK can't be had): makes the
 * stand-in IWXAPI, which records what is sent instead of handing it to WeChat.
 */
public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Context and checkSignature are ignored here; the SDK uses them to reach WeChat.
		return new RecordingWXAPI(appId);
	}
}
