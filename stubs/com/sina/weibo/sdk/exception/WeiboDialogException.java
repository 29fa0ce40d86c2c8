// Stand-in for the Sina Weibo SDK (not served by any registry): a failure of the sign-in dialog.
package com.sina.weibo.sdk.exception;

public class WeiboDialogException extends WeiboException {
	public WeiboDialogException(String message) {
		super(message);
	}
}
