// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): a message to share.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
