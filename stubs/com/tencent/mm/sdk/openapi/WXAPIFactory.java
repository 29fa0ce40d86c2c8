// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served by any registry): a WeChat that is always installed and takes every request.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.d("IWXAPI", "sendReq " + req.getClass().getSimpleName() + " transaction=" + req.transaction);
				return true;
			}
		};
	}
}
