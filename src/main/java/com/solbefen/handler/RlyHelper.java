/*
 * Switches between two modes named by MODEL_TT and MODEL_VV, and posts answer parameters to
 * Urls.postAnswer() as a POST task queued through MyHandler, with this object registered as the
 * task's handler.
 */
package com.solbefen.handler;

import android.content.Context;
import android.view.View;

import com.example.mmode.Task;
import com.main.utils.Urls;

import java.util.HashMap;

public class RlyHelper implements InterfaceHandler {

	Context context;
	View view;

	public RlyHelper(Context context, View view) {
		super();
		this.context = context;
		this.view = view;
	}

	/**
	 * 切换模式
	 * 
	 * @param model
	 */
	public void switchMode(String model) {

		// Calls equals on model, so a null model throws NullPointerException; any string other
		// than the two constants does nothing.
		if (model.equals(MODEL_TT)) {
			change2TT();
		} else if (model.equals(MODEL_VV)) {
			change2VV();
		}
	}

	private void change2TT() {

	}

	private void change2VV() {

	}

	/**
	 * 上传
	 * 
	 * @param params
	 */
	public void upload(HashMap<String, String> params) {

		Task task = new Task(this, Urls.postAnswer(), params, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	void handleupload(String json) {

	}

	@Override
	public void handMsg(Object... objs) {

	}

	public static final String MODEL_TT = "tt";
	public static final String MODEL_VV = "vv";
}
