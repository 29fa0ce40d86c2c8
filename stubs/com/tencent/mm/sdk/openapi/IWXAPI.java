// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
