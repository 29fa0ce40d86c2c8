/*
 * Drives a load-more footer view. loading shows the progress bar and a loading text, then queues a
 * Task for the url. When the callback parses the response as a JSON array, it restores the footer
 * and hands the array to the listener. loadingFinished and setViewVisible let the caller hide or
 * show the footer directly.
 */
package com.example.handler;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.mmode.Task;
import com.google.gson.JsonArray;
import com.telvafen.main.R;
import com.main.utils.JsonParseUtils;

public class LoadingMoreHandler {
	Context context;
	View view; // 整个加载更多view
	TextView tv_tips;// 显示的文字
	LoadingMoreListener listener;
	ProgressBar pBar;

	public LoadingMoreHandler(View view, Context context, LoadingMoreListener listener) {
		super();
		this.view = view;
		this.context = context;
		this.listener = listener;
		tv_tips = (TextView) view.findViewById(R.id.tv_loadmore);
		pBar = (ProgressBar) view.findViewById(R.id.pbar);
	}

	public void loading(String url) {
		
		pBar.setVisibility(View.VISIBLE);
		tv_tips.setText(context.getString(R.string.jiazai));
		MyHandler.putTask(new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... obj) {
				JsonArray array = new JsonParseUtils(obj[0].toString()).getJsonArray();
				pBar.setVisibility(View.GONE);
				tv_tips.setText(context.getString(R.string.xiayiye));
				// A non-empty page shorter than 20 items is treated as the last page: the footer
				// is hidden and its click is removed. For example, 12 items hide it, while 0 or 20
				// items leave it showing.
				if (array.size()>0&&array.size() < 20) {
					view.setVisibility(View.GONE);
					pBar.setVisibility(View.GONE);
					tv_tips.setText(context.getString(R.string.jiazaiwancheng));
					tv_tips.setOnClickListener(null);
				} 
				// Runs for every response, after the footer state has been set.
				listener.loadingComplete(array);
			}
		}, url, null, 0, null));
	}

	public interface LoadingMoreListener {
		public void loadingComplete(JsonArray array);
	}

	public void loadingFinished(){
		view.setVisibility(View.GONE);
	}
	
	public void setViewVisible(){
		view.setVisibility(View.VISIBLE);
	}
}
