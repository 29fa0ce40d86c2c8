/*
 * Runs one Task's network request on a background thread and hands the response to the Task's
 * owner, which must implement InterfaceHandler. The task type picks the HttpManager call in
 * doInBackground and the argument layout of handMsg in onPostExecute. For the cached string type,
 * onPreExecute first delivers any cached copy marked "pre", and onPostExecute stores the fresh
 * response in both caches.
 */
package com.solbefen.handler;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.example.mmode.Msg;
import com.example.mmode.Task;
import com.telvafen.main.MyApplication;
import com.main.utils.InfoPrinter;
import com.main.utils.MD5Util;

import java.util.HashMap;

public class MyAsyncTask extends AsyncTask<Task, Integer, String> {
	Dialog dialog;
	ProgressBar pbar_title;
	Object params, aty;
	Task task;
	int type;
	String urlString;
	CacheManager cacheManager;
	Activity activity;
	MyApplication application;

	public MyAsyncTask(Task task) {
		this.task = task;
		this.dialog = task.getDialog();
		this.params = task.getParams();
		this.type = task.getTaskType();
		this.aty = task.getActivity();
		urlString = task.getURL();
		// Only the cached type needs CacheManager, and it then requires the owner to be an
		// Activity or a Fragment attached to one.
		if (type == Task.TYPE_GET_STRING_CACHE) {
			if (aty instanceof Activity) {
				activity = (Activity) aty;
			} else if (aty instanceof Fragment) {
				activity = ((Fragment) aty).getActivity();
			}
			cacheManager = CacheManager.getInstance(activity.getApplicationContext());
		}
	}

	@Override
	protected String doInBackground(Task... params) {
		InfoPrinter.printLog("request URL:" + task.getURL() + "\n");
		String rst = "";
		if (type == Task.TYPE_GET_STRING_CACHE) {
			rst = HttpManager.getRequest(urlString);
		} else if (type == Task.TYPE_GET_STRING_NOCACHE) {
			rst = HttpManager.getRequest(urlString);
		} else if (type == Task.TYPE_POST_SEARIABLE_OBJ) {
			rst = HttpManager.postObject(urlString, this.params);
		} else if (type == Task.TYPE_POST_DATA_PARAMS) {
			rst = HttpManager.postData((HashMap<String, Object>) this.params, urlString);
		} else if (type == Task.TYPE_GET_SND_CACHE && this.params instanceof String) {
			rst = HttpManager.getSndRequest(urlString, (String) this.params);
		} else if (type == Task.TYPE_POST_FILE) {
			// Expects params to be a map that holds the file path under "file".
			rst = HttpManager.postFile(urlString, ((HashMap<String, Object>) this.params).get("file").toString(), null);
		} else if (type == Task.TYPE_GET_SPK_CACHE || type == Task.TYPE_GET_VOICE_FILE) {
			// These types pass the MD5 of the URL as the second argument.
			rst = HttpManager.getSndRequest(urlString, MD5Util.getMD5String(urlString));
		} else if (type == Task.TYPE_MULTIPART_DATA_PARAMS) {
			rst = HttpManager.postMultiPartParams((HashMap<String, Object>) this.params, urlString);
		}
		InfoPrinter.printLog("getMessage:" + rst);
		return rst;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		InfoPrinter.printLog("PostExecute:" + result);
		InterfaceHandler activity = (InterfaceHandler) this.task.getActivity();
		String paramString = "";
		if (this.params != null && this.params instanceof String) {
			paramString = (String) this.params;
		}
		// Map-based posts are tagged with the map's hashCode, so an owner can match a response to
		// the map it sent.
		if (this.params != null && (type == Task.TYPE_POST_DATA_PARAMS || type == Task.TYPE_MULTIPART_DATA_PARAMS)) {
			paramString = this.params.hashCode() + "";
		}
		// With no owner, nothing is delivered and the dialog is left as it is.
		if (activity != null) {
			if (type == Task.TYPE_GET_SND_CACHE) {
				// Sound-cache results arrive as the second argument, after a null and followed by
				// the params string.
				activity.handMsg(null, result, paramString);
			} else if (type == Task.TYPE_GET_STRING_CACHE) {
				activity.handMsg(result, paramString, MD5Util.getMD5String(urlString));
				// The fresh response is delivered first, then written to both caches for the next
				// onPreExecute.
				cacheManager.put2SF(urlString, result);
				cacheManager.putStringCache(urlString, result);
			} else if (type == Task.TYPE_POST_SEARIABLE_OBJ && this.params instanceof Msg) {
				// Type 6 with a Msg body reports tagged with the message id.
				activity.handMsg(result, ((Msg) this.params).getMsgid(), MD5Util.getMD5String(urlString));
			} else {
				activity.handMsg(result, paramString, MD5Util.getMD5String(urlString));
			}
			dismissDialog();
			hiddenProgressBar();
		}

	}

	@Override
	protected void onPreExecute() {
		String paramString = "";
		if (this.params != null && this.params instanceof String) {
			paramString = (String) this.params;
		}
		if (type == Task.TYPE_GET_STRING_CACHE) {
			// A cache hit reaches the owner before the request starts, with "pre" as the third
			// argument, and the dialog is closed because content is already shown.
			if (!cacheManager.get(urlString).equals("")) {
				InterfaceHandler handler = (InterfaceHandler) task.getActivity();
				handler.handMsg(cacheManager.get(urlString), paramString, "pre"); // 通知activity，获取了preload数据
				showProgressBar();
				dismissDialog();
			}
		}
		super.onPreExecute();
	}

	void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				// Failures from dismiss, such as a window that is already gone, are ignored.
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	void hiddenProgressBar() {
		if (pbar_title != null && pbar_title.getVisibility() == View.VISIBLE) {
			pbar_title.setVisibility(View.INVISIBLE);
		}
	}

	void showProgressBar() {
		if (pbar_title != null && (pbar_title.getVisibility() == View.INVISIBLE || pbar_title.getVisibility() == View.GONE)) {
			pbar_title.setVisibility(View.VISIBLE);
		}
	}
}
