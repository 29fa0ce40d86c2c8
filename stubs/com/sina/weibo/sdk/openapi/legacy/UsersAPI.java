// Stand-in for the Sina Weibo SDK (not served by any registry): user API answered locally, no network.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
	public UsersAPI(Oauth2AccessToken token) {
	}

	/** Answers with the user's profile fields. */
	public void show(long uid, RequestListener listener) {
		listener.onComplete("{\"id\":" + uid + ",\"screen_name\":\"weibo_" + uid
				+ "\",\"avatar_large\":\"\",\"gender\":\"m\",\"description\":\"\",\"province\":\"\",\"city\":\"\"}");
	}
}
