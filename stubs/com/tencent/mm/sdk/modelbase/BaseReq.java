package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseReq: a request to WeChat with its transaction id.
 */
public abstract class BaseReq {
	public String transaction;

	/** 请求内容是否完整 */
	public abstract boolean checkArgs();
}
