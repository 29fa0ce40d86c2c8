// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): common base of the requests.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
