// Stand-in for the Tencent XG push SDK (not served by any registry): result of registerPush.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
