// Stand-in for the Sina Weibo SDK (not served by any registry): status API answered locally, no network.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
	public StatusesAPI(Oauth2AccessToken token) {
	}

	/** Posts a status with a picture URL; answers with the new status. */
	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		listener.onComplete("{\"id\":" + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(status)
				+ ",\"original_pic\":" + JSONObject.quote(imageUrl) + "}");
	}
}
