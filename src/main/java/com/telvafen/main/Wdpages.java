/*
 * Fragment that inflates the question layout and keeps a context and InitHelper for queuing
 * question requests. addTask queues a request tagged "getwd" for the stored topic id with an empty
 * page string and a loading dialog. handMsg and handleWd take no action on a result beyond
 * handleWd checking whether the JSON is an array.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.QuestionAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.main.utils.Urls;

public class Wdpages extends Fragment implements InterfaceHandler {

	Context context;
	QuestionAdapter adapter;
	InitHelper initHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// addTask reads initHelper, so it must run after onCreate.
		initHelper = InitHelper.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from a container are not applied.
		return inflater.inflate(R.layout.question, null);
	}

	void addTask() {
		Task task;
		String page="";
		task = new Task(this, Urls.getQuestions(page, initHelper.getTopicid()),
				"getwd", Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public void handMsg(Object... obj) {

	}

	void handleWd(String result) {
		// Throws on malformed JSON, since JsonParser.parse raises a syntax exception.
		JsonElement element = new JsonParser().parse(result);
		if (element.isJsonArray()) {
			element.getAsJsonArray().size();
		}
	}

}
