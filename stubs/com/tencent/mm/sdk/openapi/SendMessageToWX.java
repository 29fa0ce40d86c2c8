// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): request to send a message to a chat or the timeline.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
