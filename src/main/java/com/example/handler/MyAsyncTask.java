/*
 * Runs one Task's HTTP request off the main thread and hands the reply to the Task's owner, which
 * must be an InterfaceHandler. The task type selects the request kind and the arguments passed to
 * handMsg. Type 1 also caches: onPreExecute first delivers any cached reply tagged "pre", and
 * onPostExecute delivers the fresh reply and stores it under the URL. The task's dialog is
 * dismissed only after delivery.
 */
package com.example.handler;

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

	Task task;
	Dialog dialog;
	Object params;
	int type;
	Object aty;
	ProgressBar pbar_title;
	MyApplication application;
	String urlString;
	Activity activity;
	CacheManager cacheManager;

	public MyAsyncTask(Task task) {
		super();
		this.task = task;
		this.dialog = task.getDialog();
		this.params = task.getParams();
		this.type = task.getTaskType();
		this.aty = task.getActivity();
		this.urlString = task.getURL();
		// Type 1 needs an Activity or Fragment owner to reach CacheManager. With any other owner,
		// activity stays null and this line throws.
		if (type == 1) {
			if (aty instanceof Activity) {
				activity = (Activity) aty;
			} else if (aty instanceof Fragment) {
				activity = ((Fragment) aty).getActivity();
			}
			cacheManager = CacheManager.getInstance(activity
					.getApplicationContext());
		}
	}

	@Override
	protected String doInBackground(Task... task) {
		InfoPrinter.printLog("request URL:" + this.task.getURL() + "\n");
		String rst = "";
		if (type == 1) {
			rst = HttpManager.getRequest(urlString);
		} else if (type == 0) {
			rst = HttpManager.getRequest(urlString);
		} else if (type == 6) {
			rst = HttpManager.postObject(urlString, params);
		} else if (type == 7) {
			rst = HttpManager.postData((HashMap)params, urlString);
		} else if (type == 3 && params instanceof String) {
			rst = HttpManager.getSndRequest(urlString, (String) params);
		} else if (type == 8) {
		
			// params must be a HashMap holding a String under "file", or the casts throw.
			rst = HttpManager.postFile(urlString, 
					((String) ((HashMap<String, Object>) params)
							.get("file")).toString(), null);
		} else if (type == 5) {
			rst = HttpManager
					.getSndRequest(urlString, MD5Util.getMD5String(urlString));
		}

		InfoPrinter.printLog("getMessage:" + rst);
		return rst;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		InfoPrinter.printLog("PostExecute:" + result);
		InterfaceHandler activity = (InterfaceHandler) (task.getActivity());
		String paramString = "";
		if (params != null && params instanceof String)
			paramString = (String) params;
		if (activity != null) {
			// Type 3 passes null first, which MyReceiverHandler uses to route the reply to
			// handleSnd, with the String params as the third argument.
			if (type == 3) {
				activity.handMsg(null, result, paramString);
			} else if (type == 1) {

				// The fresh reply is delivered with the URL's MD5 as third argument, then saved
				// into both caches keyed by URL for the next onPreExecute.
				activity.handMsg(result, paramString, MD5Util.getMD5String(urlString));
				cacheManager.put2SF(urlString, result);
				cacheManager.putStringCache(urlString, result);
			} else if (type == 6) {
				// When params is a Msg, its id goes second so the owner can match the reply to
				// that message.
				if (params instanceof Msg)
					activity.handMsg(result, ((Msg) params).getMsgid(), MD5Util.getMD5String(urlString));
				else
					activity.handMsg(result, paramString, MD5Util.getMD5String(urlString));
			} else {
				activity.handMsg(result, paramString, MD5Util.getMD5String(urlString));
			}
			// Skipped when the owner is null, so the dialog then stays open.
			dismissDialog();
			hiddenProgressBar();
		}
	}

	@Override
	protected void onPreExecute() {
		String paramString = "";
		if (params != null && params instanceof String)
			paramString = (String) params;
		// cacheManager.get must return non-null; "" counts as a cache miss.
		if (type == 1
				&& (!cacheManager.get(urlString).equals(""))) {

			InterfaceHandler handler = (InterfaceHandler) (aty);
			// The cached copy is tagged "pre" so owners can tell it from the fresh reply, which
			// carries the MD5 instead.
			handler.handMsg(cacheManager.get(urlString), paramString, "pre");
			showProgressBar();
			dismissDialog();
		}
		super.onPreExecute();
	}

	void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
	}

	void hiddenProgressBar() {
		if (pbar_title != null && pbar_title.getVisibility() == View.VISIBLE)
			pbar_title.setVisibility(View.INVISIBLE);
	}

	void showProgressBar() {
		if (pbar_title != null
				&& (pbar_title.getVisibility() == View.INVISIBLE || pbar_title
						.getVisibility() == View.GONE))
			pbar_title.setVisibility(View.VISIBLE);
	}
}
