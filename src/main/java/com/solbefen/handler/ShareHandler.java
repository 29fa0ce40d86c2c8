/*
 * Binds three clickable views to share actions, each tagging a Bundle with an snstype of 1, 2 or 3
 * before handing it on. A click first asks the registered GetShareContentCallback for content when
 * no bundle is set. The weibo path then either shares directly through SendMsgWeibo, when a stored
 * token and expiry exist and the login is still inside its window, or starts OauthXLActivity for a
 * result. The weixin and pengyouquan paths swap the bundle's image URL for a local path and start
 * WXEntryActivity. A weibo success dismisses the progress dialog and queues a Task that posts the
 * share info.
 */
package com.solbefen.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_main.wxapi.WXEntryActivity;
import com.example.push_sns.OauthXLActivity;
import com.example.push_sns.SendMsgWeibo;
import com.telvafen.main.R;
import com.main.utils.ImageDownloadTask;
import com.main.utils.Urls;

import java.util.HashMap;

public class ShareHandler implements View.OnClickListener, InterfaceHandler,
		SendMsgWeibo.WeiboShareListener {

	private View layout_weixin;
	private View layout_weibo;
	private View layout_pengyouquan;

	/**
	 * Read by every share path and by weiboComplete; it is replaced by setBundle and can be null,
	 * which onClick checks before calling the content callback.
	 */
	private Bundle bundle;

	private Context context;

	GetShareContentCallback callback;
	InitHelper initHelper;

	public ShareHandler(View view, Bundle bundle, Context context) {

		layout_weixin = view.findViewById(R.id.layout_weixin);
		layout_weibo = view.findViewById(R.id.layout_weibo);
		layout_pengyouquan = view.findViewById(R.id.layout_pengyouquan);

		layout_weixin.setOnClickListener(this);
		layout_weibo.setOnClickListener(this);
		layout_pengyouquan.setOnClickListener(this);

		this.bundle = bundle;
		this.context = context;
		initHelper = InitHelper.getInstance(context);
	}

	public void setBundle(Bundle bundle) {

		this.bundle = bundle;
	}

	/**
	 * 微博分享
	 * 
	 * @param params
	 */
	public void weiboShare(Bundle params) {

		String tokeString = initHelper.get(InitHelper.WEIBOTOKEN);
		String expire = initHelper.get(InitHelper.WEIBOEXPIRE);

		params.putString("snstype", "1");

		// Shares directly only when both stored strings are non-empty and isWeiboInExpire reports
		// that login time plus expiry has not yet passed; otherwise the user is sent to authorize
		// first.
		if (!tokeString.equals("") && !expire.equals("")
				&& isWeiboInExpire(initHelper.get(InitHelper.WEIBOLASTLOGIN),
						initHelper.get(InitHelper.WEIBOEXPIRE))) {

			MyDialog.getInstance()
					.getDialog(context, R.string.zhengzaifenxiangzhong);
			new SendMsgWeibo(params, this).share(context, null);
		} else {
			Intent intent = new Intent(context, OauthXLActivity.class);
			intent.putExtra("bundle", params);
			((Activity) context).startActivityForResult(intent, 100);
		}

	}

	/**
	 * 微信分享
	 * 
	 * @param params
	 */
	public void weixinShare(Bundle params) {

		params.putString("snstype", "2");
		Intent intent = new Intent(context, WXEntryActivity.class);
		// Replaces the image entry of the field bundle in place, so WXEntryActivity receives a
		// local image path instead of the URL.
		String imagepath = ImageDownloadTask.getImagepathByUrl(bundle
				.getString("image"));
		bundle.putString("image", imagepath);
		intent.putExtra("bundle", bundle);
		context.startActivity(intent);
	}

	/**
	 * 朋友圈分享
	 * 
	 * @param params
	 */
	public void pengyouquanShare(Bundle params) {

		params.putString("snstype", "3");
		Intent intent = new Intent(context, WXEntryActivity.class);
		String imagepath = ImageDownloadTask.getImagepathByUrl(bundle
				.getString("image"));
		bundle.putString("image", imagepath);
		intent.putExtra("bundle", bundle);
		context.startActivity(intent);
	}

	/**
	 * 添加分享信息
	 * 
	 * @param eventid
	 * @param snstype
	 * @param eventtype
	 */
	void addShareInfoTask(String eventid, int snstype, String eventtype) {

		// Object-valued map, so snstype is stored as an int, not a string.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", initHelper.get(InitHelper.MID));
		params.put("eventid", eventid);
		params.put("eventtype", eventtype);
		params.put("snstype", snstype);

		Task task = new Task(this, Urls.postShareInfo(), params, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layout_weixin:
			// getContent is called only when no bundle is set and a callback is registered; the
			// share call runs either way.
			if (bundle == null && callback != null)
				callback.getContent();
			weixinShare(bundle);
			break;
		case R.id.layout_weibo:
			if (bundle == null && callback != null)
				callback.getContent();
			weiboShare(bundle);
			break;
		case R.id.layout_pengyouquan:
			if (bundle == null && callback != null)
				callback.getContent();

			pengyouquanShare(bundle);
			break;

		default:
			break;
		}
	}

	@Override
	public void handMsg(Object... objs) {

	}

	@Override
	public void weiboComplete(String json) {

		MyDialog.getInstance().dismissDialog();
		// Reads id and eventtype from the current bundle and posts them with snstype 1, the same
		// tag weiboShare sets.
		addShareInfoTask(bundle.getString("id"), 1,
				bundle.getString("eventtype"));
	}

	@Override
	public void weiboFailed(String json) {

		Toast.makeText(context, context.getString(R.string.weibofenxiangshibai),
				Toast.LENGTH_SHORT).show();
		MyDialog.getInstance().dismissDialog();
	}

	/**
	 * Returns true while the login is still inside its window, treating time_login as milliseconds
	 * and time_expire as seconds. Example: login 1,000,000 ms, expire 3600 gives an end of
	 * 4,600,000 ms; at 4,000,000 ms the distance is -600,000, so true. Non-numeric input throws
	 * NumberFormatException.
	 */
	public boolean isWeiboInExpire(String time_login, String time_expire) {

		boolean res = false;

		long timeNow = System.currentTimeMillis();
		long timeLogin = Long.parseLong(time_login);
		long timeExpire = Long.parseLong(time_expire) * 1000;

		long timeDistance = timeNow - (timeLogin + timeExpire);

		if (timeDistance <= 0) {
			res = true;
		} else {
			res = false;
		}

		return res;
	}

	public void registerCallback(GetShareContentCallback callback) {

		this.callback = callback;
	}

	/**
	 * 获取分享内容回调
	 */
	public interface GetShareContentCallback {

		public void getContent();
	}

}
