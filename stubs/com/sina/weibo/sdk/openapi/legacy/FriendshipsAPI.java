// Stand-in for the Sina Weibo SDK (not served by any registry): friendship API answered locally, no network.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class FriendshipsAPI {
	public FriendshipsAPI(Oauth2AccessToken token) {
	}

	/** Answers with the ids of mutual followers: none. */
	public void bilateralIds(long uid, int count, int page, RequestListener listener) {
		listener.onComplete("{\"ids\":[],\"total_number\":0}");
	}
}
