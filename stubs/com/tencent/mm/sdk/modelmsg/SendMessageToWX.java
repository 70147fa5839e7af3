package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX: the request that shares a message to a chat
 * (WXSceneSession) or to Moments (WXSceneTimeline).
 */
public final class SendMessageToWX {
	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
		}

		@Override
		public boolean checkArgs() {
			// Only nulls are checked here; the SDK also limits title, description and thumbnail
			// sizes.
			return message != null && message.mediaObject != null;
		}
	}
}
