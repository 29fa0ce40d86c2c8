/*
 * Describes one request to run: the calling object, target URL, parameters, one of the TYPE_
 * constants and a dialog. It only carries these values; the code that reads them decides what each
 * type does.
 */
package com.example.mmode;

import android.app.Activity;
import android.app.Dialog;

import java.util.HashMap;

public class Task {
	/**
	 * Codes are not contiguous: no constant uses 2, and the post and multipart types take 6 to 9.
	 */
	public static final int TYPE_GET_STRING_NOCACHE = 0;
	public static final int TYPE_GET_STRING_CACHE = 1;
	public static final int TYPE_GET_SND_CACHE = 3;
	public static final int TYPE_GET_SPK_NOCACHE = 4;
	public static final int TYPE_GET_SPK_CACHE = 5;
	public static final int TYPE_GET_VOICE_FILE = 10;
	public static final int TYPE_MULTIPART_DATA_PARAMS = 9;
	public static final int TYPE_POST_FILE = 8;
	public static final int TYPE_POST_DATA_PARAMS = 7;
	public static final int TYPE_POST_SEARIABLE_OBJ = 6;
	
	/**
	 * Typed Object so the constructor accepts any caller, although setActivity only takes an
	 * Activity; callers of getActivity must cast.
	 */
	private Object aty;
	private String url;
	private Object params;
	private int tasktype;
	private Dialog dialog;
	
	public Task(Object aty, String URL, Object params, int tasktype, Dialog dialog){
		this.aty = aty;
		this.url = URL;
		this.params = params;
		this.tasktype = tasktype;
		this.dialog = dialog;
	}
	public Object getActivity() {
		return aty;
	}
	public void setActivity(Activity aty) {
		this.aty = aty;
	}
	public String getURL() {
		return url;
	}
	public void setURL(String URL) {
		this.url = URL;
	}
	public Object getParams() {
		return params;
	}
	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}
	public int getTaskType() {
		return tasktype;
	}
	public void setTaskType(int tasktype) {
		this.tasktype = tasktype;
	}
	public Dialog getDialog() {
		return dialog;
	}
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
