// Stand-in for the Sina Weibo SDK (not served by any registry): an access token.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	String token, expiresIn;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresIn = expiresIn;
	}
}
