/*
 * Posts a Weibo status for a shared event and reports the outcome to a WeiboShareListener. share
 * builds the text from the bundle's title and a share-out link, then uploads it with the image
 * URL. Network callbacks become SUCCESS or FAILED messages on mHandler, which calls weiboComplete
 * or weiboFailed with the response or exception text.
 */
package com.example.push_sns;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solbefen.handler.InitHelper;
import com.main.utils.Urls;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SendMsgWeibo {

	Bundle bundle;
	WeiboShareListener listener;
	public SendMsgWeibo(Bundle b,WeiboShareListener l){
		bundle = b;
		listener = l;
	}
	/**
	 * Message codes that mHandler maps to the two listener methods; other what values are ignored.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILED = 0;
	public  void share(Context context, Oauth2AccessToken mAccessToken) {
		// With no token given, it falls back to the token and expiry that InitHelper stored at the
		// last login.
		if(mAccessToken==null){
			mAccessToken = new Oauth2AccessToken(InitHelper.getInstance(context).get(InitHelper.WEIBOTOKEN), InitHelper.getInstance(context).get(InitHelper.WEIBOEXPIRE));
		}
		StatusesAPI weiboAPI = new StatusesAPI(mAccessToken);
		// The bundle must be non-null and hold title, eventtype and id; the link is appended
		// directly after the title.
		String message =  bundle.getString("title")+ Urls.getShareoutUrl(bundle.getString("eventtype"), bundle.getString("id"));
		String url = bundle.getString("image");
		weiboAPI.uploadUrlText(message, url, "", "", "", new RequestListener() {
			@Override
			public void onIOException(IOException arg0) {
				Message msg = new Message();
				msg.what = FAILED;
				msg.obj = arg0.toString();
				mHandler.sendMessage(msg);
			}
			@Override
			public void onError(WeiboException arg0) {
				Message msg = new Message();
				msg.what = FAILED;
				msg.obj = arg0.toString();
				mHandler.sendMessage(msg);
			}
			@Override
			public void onComplete(String arg0) {
				Message msg = new Message();
				msg.what = SUCCESS;
				msg.obj = arg0.toString();
				mHandler.sendMessage(msg);
			}
			@Override
			public void onComplete4binary(ByteArrayOutputStream arg0) {

			}
		});
	}
	/**
	 * Bound to the thread that constructs SendMsgWeibo, so the listener is called there, not on
	 * the network callback's thread.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.obj.toString();
			if(msg.what == SUCCESS){
				listener.weiboComplete(result);
			}else if(msg.what == FAILED){
				listener.weiboFailed(result);
			}
		};
	};
	/**
	 * @描述  分享到新浪微博的监听器
	 */
	public interface WeiboShareListener {
		public void weiboComplete(String response);
		public void weiboFailed(String response);
	}
}
