/*
 * Fragment that shows the post-list layout and can queue an uncached request, tagged "getwd", for
 * the questions of the topic id kept by InitHelper.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.PostsAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Urls;

public class Wordpages extends Fragment implements InterfaceHandler {

	InitHelper initHelper;
	PostsAdapter adapter;
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		// onCreate must run before addTask, which needs the activity context and the initHelper
		// set here.
		initHelper = InitHelper.getInstance(context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated with no parent, so root layout attributes that depend on a parent
		// are not applied.
		return inflater.inflate(R.layout.layout_postlist, null);
	}

	void addTask() {

		// An empty page string is sent along with the stored topic id.
		String page = "";

		Task task = new Task(this, Urls.getQuestions(page,
				initHelper.getTopicid()), "getwd", Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public void handMsg(Object... objs) {
	}

	void handleWd(String string) {
		JsonElement element = new JsonParser().parse(string);
		if (element.isJsonArray()) {
			element.getAsJsonArray().size();
		}

	}
}
