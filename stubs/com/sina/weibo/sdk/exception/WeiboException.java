// Stand-in for the Sina Weibo SDK (not served by any registry): an SDK failure.
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
