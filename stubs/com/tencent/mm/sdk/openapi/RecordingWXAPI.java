package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's internal IWXAPI implementation. No WeChat app is here: registerApp
 * keeps the app id, and sendReq records each request (no network) in SENT, which tests may read.
 */
public class RecordingWXAPI implements IWXAPI {
	/** 所有“发送”过的请求，按发送顺序 */
	public static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

	private final String appId;
	private String registered = null;

	RecordingWXAPI(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		if (appId == null || (this.appId != null && !this.appId.equals(appId)))
			return false;
		registered = appId;
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (registered == null || req == null || !req.checkArgs())
			return false;
		SENT.add(req);
		return true;
	}
}
