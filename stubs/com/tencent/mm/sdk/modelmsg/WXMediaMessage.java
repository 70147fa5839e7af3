package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXMediaMessage: a shared message with its media object.
 */
public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	/**
	 * Empty here, unlike the SDK's interface, which declares serialize, type and checkArgs.
	 */
	public interface IMediaObject {
	}
}
