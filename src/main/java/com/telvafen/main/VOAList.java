/*
 * Shows a paged pull-to-refresh list of items parsed by JsonUtils.string2Digg. addNewTask loads
 * the first page and reuses CacheManager's copy when it was loaded the same day. Pulling down asks
 * for newer items, and reaching the bottom asks for older ones. handMsg merges each reply into
 * list, prepending unless the tag is "bottom", and keeps the scroll listener's count in step with
 * the adapter. Tapping an item opens VOAExpandActivity with the item's fields in a "bundle" extra.
 */
package com.telvafen.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.mmode.Digg;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.push_adapter.DiggListAdapter;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class VOAList extends BaseActivity implements InterfaceHandler,
		View.OnClickListener {

	public static final String KEY_DIGG = "key_digg";
	/**
	 * InitHelper stores, under this key, the time in milliseconds (as a string) when page 1 was
	 * last requested.
	 */
	public static final String KEY_DIGG_LASTLOAD = "digg_load";

	Context context;
	MyApplication application;
	PullToRefreshListView listview_digg;
	DiggListAdapter adapter;
	CacheManager cacheManager;
	InitHelper initHelper;

	/**
	 * list backs the adapter; templist holds only the last parsed batch and is cleared after its
	 * items are copied.
	 */
	List<Digg> templist = new ArrayList<Digg>(), list = new ArrayList<Digg>();
	View layout_title;

	ListViewOnScrollListener onScrollListener;
	Button ibtn_back;
	ImageButton ibtn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.digglist);
		this.context = this;
		initHelper=InitHelper.getInstance(context);
		cacheManager=CacheManager.getInstance(context);

		this.application = (MyApplication) getApplication();

		initView();
		addNewTask();
	}

	protected void initView() {

		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		
		ibtn_next.setVisibility(View.INVISIBLE);
		
		ibtn_back.setText(context.getString(R.string.liaomeiguo));
		layout_title = findViewById(R.id.layout_title);

		listview_digg = (PullToRefreshListView) findViewById(R.id.listview_digg);

		adapter = new DiggListAdapter(list, context);
		listview_digg.setAdapter(adapter);

		setOnScrollLisener();

		listview_digg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Page numbers assume 20 items per page: with 45 items, 45 / 20 + 1 gives page 3.
				String page = adapter.getCount() / 20 + 1 + "";
				Dialog d = ((MyApplication) VOAList.this.getApplication())
						.getDialog(VOAList.this);

				// The newest item's pubdate goes as the second URL argument. The task has no
				// "bottom" tag, so handMsg puts the reply at the top of the list.
				if (list.size() > 0) {
					Task task = new Task(VOAList.this, Urls.getDiggsURL(page,
							list.get(0).getPubdate(), ""), null, Task.TYPE_GET_STRING_NOCACHE, d);
					MyHandler.putTask(task);
				} else {
					Task task = new Task(VOAList.this, Urls.getDiggsURL(page,
							"", ""), null, Task.TYPE_GET_STRING_NOCACHE, d);
					MyHandler.putTask(task);
				}

			}
		});
		listview_digg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the pull-to-refresh header takes list position 0
				toDiggExpand(position - 1);
			}
		});

	}

	void toDiggExpand(int position) {
		// A position of -1 is the tapped header and is ignored. Of this bundle, VOAExpandActivity
		// reads only "id".
		if (position >= 0) {
			Digg digg = list.get(position);

			Intent intent = new Intent(context, VOAExpandActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("title", digg.getTitle());
			bundle.putString("imageurl", digg.getImageurl());
			bundle.putString("content", digg.getDesc());
			bundle.putString("pubdate", digg.getPubdate());
			bundle.putString("catalog", digg.getCatalog());
			bundle.putString("id", digg.getId());
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		}
	}

	void addNewTask() {
		String lastload = initHelper.get(KEY_DIGG_LASTLOAD);
		// No stored time means a first run, so page 1 is requested and the time is stored. The
		// time is written when the task is queued, not when a reply arrives.
		if (lastload.equals("")) {

			String page = "1";
			Dialog d = ((MyApplication) getApplication()).getDialog(this);

			Task task = new Task(this, Urls.getDiggsURL(page, "", ""), null, Task.TYPE_GET_STRING_CACHE,
					d);
			MyHandler.putTask(task);
			initHelper.put(KEY_DIGG_LASTLOAD, System.currentTimeMillis() + "");
		} else {
			Date date_last = new Date(Long.parseLong(lastload));
			Date date_now = new Date(System.currentTimeMillis());

			// the cached first page is only reused on the same calendar day
			if (date_last.toString().equals(date_now.toString())) {
				if (!cacheManager.get(Urls.getDiggsURL("1", "", "")).equals("")) {
					handMsg(cacheManager.get(Urls.getDiggsURL("1", "", "")),
							"", "");
				} else {
					String page = "1";
					Dialog d = ((MyApplication) getApplication())
							.getDialog(this);

					Task task = new Task(this, Urls.getDiggsURL(page, "", ""),
							null, Task.TYPE_GET_STRING_CACHE, d);
					MyHandler.putTask(task);
					initHelper.put(KEY_DIGG_LASTLOAD,
							System.currentTimeMillis() + "");
				}
			} else {
				String page = "1";
				Dialog d = ((MyApplication) getApplication()).getDialog(this);

				Task task = new Task(this, Urls.getDiggsURL(page, "", ""),
						null, Task.TYPE_GET_STRING_CACHE, d);
				MyHandler.putTask(task);
				initHelper.put(KEY_DIGG_LASTLOAD,
						System.currentTimeMillis() + "");
			}
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// a cached page is reused on the same day only (addNewTask): the new day's reload skips the cached "pre" copy
		if ("pre".equals(objs[2])) return;

		// A null or empty result changes nothing, but the refresh is still ended below, which
		// releases the pull indicator.
		if (objs[0] != null && objs[0].toString().length() > 0)
		{

			if (objs[1].equals("bottom")) {

				String rsl = objs[0].toString();
				templist = JsonUtils.string2Digg(rsl);
				list.addAll(templist);

			} else {
				String rsl = objs[0].toString();
				templist = JsonUtils.string2Digg(rsl);
				list.addAll(0, templist);
			}
			adapter.notifyDataSetChanged();
			// The scroll listener is told the new item count and that loading has finished.
			onScrollListener.setTotalCount(adapter.getCount());
			onScrollListener.setIsLoading(false);
			// With no items the next button is shown, and clicking it runs addNewTask again.
			if (adapter.getCount() == 0) {
				ibtn_next.setVisibility(View.VISIBLE);
			}else
			{
				ibtn_next.setVisibility(View.GONE);
			}
			
			templist.clear();
		}
		listview_digg.onRefreshComplete();

	}

	void saveList2CacheManager(List<Digg> list) {
		String string = new Gson().toJson(list);
		cacheManager.putStringCache(KEY_DIGG, string);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ibtn_next:
			this.addNewTask();
			break;
		default:
			break;
		}
	}

	public void setOnScrollLisener() {
		onScrollListener = new ListViewOnScrollListener(
				new ListViewOnScrollListener.ListOnScrollBottomListener() {
					@Override
					public void scrollToBottom() {
						// Nothing is requested while the list is empty; the first page comes from
						// addNewTask. Otherwise the oldest item's pubdate goes as the third URL
						// argument and the reply is tagged "bottom", so it is appended.
						if (list.size() > 0) {
							String page = adapter.getCount() / 20 + 1 + "";
							Dialog d = ((MyApplication) getApplication())
									.getDialog(VOAList.this);
							Task task = new Task(VOAList.this,
									Urls.getDiggsURL(page, "",
											list.get(list.size() - 1)
													.getPubdate()), "bottom", Task.TYPE_GET_STRING_NOCACHE,
									d);
							MyHandler.putTask(task);
						}
					}
				});
		listview_digg.setOnScrollListener(onScrollListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
