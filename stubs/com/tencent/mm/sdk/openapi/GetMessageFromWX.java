// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): request from WeChat for a message.
package com.tencent.mm.sdk.openapi;

public class GetMessageFromWX {
	public static class Req extends BaseReq {
	}
}
