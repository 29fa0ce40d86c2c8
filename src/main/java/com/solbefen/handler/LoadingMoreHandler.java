/*
 * Drives a "load more" footer view. loading() shows its progress bar and queues a GET task through
 * MyHandler; when the task calls back, it parses the JSON array, restores the footer text and
 * passes the items to the listener. A page of fewer than 20 items is treated as the last one and
 * hides the footer.
 */
package com.solbefen.handler;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.mmode.Task;
import com.google.gson.JsonArray;
import com.telvafen.main.R;
import com.main.utils.JsonParseUtils;

public class LoadingMoreHandler {
	View view;
	Context context;
	ProgressBar pBar;
	LoadingMoreListener listener;
	TextView tv_tips;
	public interface LoadingMoreListener {
		void loadingComplete(JsonArray array);
	}
	public LoadingMoreHandler(View _view, Context _context,LoadingMoreListener _listener) {
		view = _view;
		context = _context;
		listener = _listener;
		// The footer layout must contain tv_loadmore and pbar.
		tv_tips = (TextView) view.findViewById(R.id.tv_loadmore);
		pBar = (ProgressBar) view.findViewById(R.id.pbar);
	}
	public void loading(String url){
		pBar.setVisibility(View.VISIBLE);
		tv_tips.setText(context.getString(R.string.jiazai));
		Task task = new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				JsonArray items = new JsonParseUtils(objs[0]
						.toString()).getJsonArray();
				pBar.setVisibility(View.GONE);
				tv_tips.setText(context.getString(R.string.xiayiye));
				// For example, 15 items hide the footer and drop its click listener, while 20
				// leave it visible for another request.
				if (items.size() >= 0 && items.size() < 20) {
					view.setVisibility(View.GONE);
					tv_tips.setOnClickListener(null);
				} 
				listener.loadingComplete(items);
				
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	public void loadingFinished(){
		view.setVisibility(View.GONE);
	}
	public void allElementsLoaded(){
		tv_tips.setText("已全部加载");
	}
	public void setViewVisible(){
		view.setVisibility(View.VISIBLE);
	}
}
