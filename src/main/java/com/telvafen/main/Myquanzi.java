/*
 * Shows a list of member profiles for the current topic, first from a cached response and then
 * refreshed from the network. onCreate builds the per-topic cache key, sets up the list with a
 * load-more footer, and calls addQuanziTask, which renders any cached JSON through handMsg with
 * the tag "cache" and queues a network request. Results come back through handMsg, which routes
 * them by URL hash or by tag to the follow, push, top-insert, cache or default handlers. Paging
 * assumes 20 profiles per page, and only the first page is written back to the cache.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.UsersAdapter;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.telvafen.fragments.ShowProfileFragment;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PopupWindowHelper;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Myquanzi extends BaseActivity implements InterfaceHandler,
		View.OnClickListener {
	Context context;
	UsersAdapter adapter;
	List<Profile> list = new ArrayList<Profile>();
	List<Profile> templist = new ArrayList<Profile>();
	CacheManager cacheManager;
	TextView tv_tips;
	ListView mListView;
	String page = "1";

	Button ibtn_back;
	ImageButton ibtn_next;
	ImageButton ibtn_search;
	InitHelper initHelper = null;
	PopupWindowHelper popupWindowHelper;
	/**
	 * Becomes true at the first non-empty default result, so cached rows are cleared exactly once
	 * and later pages append instead.
	 */
	private boolean isCacheRemoved = false;
	/**
	 * onCreate appends the topic id, so each topic has its own cache entry; a topic id of 7 gives
	 * "loadprofile7".
	 */
	String key = "loadprofile";// 默认加载联系人

	LoadingMoreHandler mLoadingMoreHandler;
	/**
	 * Appends each JSON object of the next page to the end of list as a Profile, then refreshes
	 * the adapter.
	 */
	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {
		@Override
		public void loadingComplete(JsonArray profiles) {
			for (int i = 0; i < profiles.size(); i++) {
				list.add(new Profile(profiles.get(i).getAsJsonObject()));
			}
			adapter.notifyDataSetChanged();

		}
	};
	boolean isProloadRemove = false;
	DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		dbHelper = new DBHelper(context);
		initHelper = InitHelper.getInstance(context);
		// This must run before addQuanziTask reads the cache, or every topic would share one key.
		key += initHelper.getTopicid();
		cacheManager = CacheManager.getInstance(context);
		setContentView(R.layout.myquanzi);
		initView();
		addQuanziTask();
	}

	protected void initView() {
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_action_group);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.GONE);
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_back.setText(initHelper.get(InitHelper.TOPICTITLE) + context.getString(R.string.quan));

		mListView = (ListView) findViewById(R.id.listview);
		View view_footer = LayoutInflater.from(context).inflate(
				R.layout.layout_loadmore, null);
		mLoadingMoreHandler = new LoadingMoreHandler(view_footer, context,
				mLoadingMoreListener);
		adapter = new UsersAdapter(context, list);
		// Added before setAdapter, which older Android versions require for a footer to be shown.
		mListView.addFooterView(view_footer);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A click on the footer asks for more only when at least one full page of 20 is
				// shown; the next page number is count/20 + 1, so 40 rows request page 3.
				if (view.getId() == R.id.layout_loadmore) {
					if (adapter.getCount() >= 20) {
						mLoadingMoreHandler
								.loading(Urls.getQuanzis(
										adapter.getCount() / 20 + 1 + "",
										initHelper.getMid(),
										initHelper.getTopicid(), ""));
					}
				} else {
					// The footer is the only extra row and sits last, so the positions of ordinary
					// rows match adapter indices.
					Profile profile = (Profile) adapter.getItem(position);
					Intent intent = new Intent(context,
							ChildFragmentActivity.class);
					intent.putExtra("mid", profile.getMid());
					intent.putExtra("classname", ShowProfileFragment.class.getName());
					intent.putExtra("screen_name", profile.getScreen_name());
					startActivity(intent);
				}
			}
		});

		ibtn_search = (ImageButton) findViewById(R.id.ibtn_search);
		ibtn_search.setOnClickListener(this);

	}

	/**
	 * With rows present, sends the first row's last_update and tags the task "top", so handMsg
	 * prepends the reply; with an empty list it sends an empty value and no tag, and the reply
	 * falls through to handleResult.
	 */
	protected void addTask() {
		// 加载顶部
		if (list.size() > 0) {

			Task task = new Task(this, Urls.getQuanzis(page,
					initHelper.get(InitHelper.MID), initHelper.getTopicid(), list.get(0)
							.getLast_update()), "top", Task.TYPE_GET_STRING_NOCACHE,
					MyDialog.getInstance().getDialog(context));
			MyHandler.putTask(task);
		} else {
			Task task = new Task(this, Urls.getQuanzis(page,
					initHelper.getMid(), initHelper.getTopicid(), ""), null, Task.TYPE_GET_STRING_NOCACHE,
					MyDialog.getInstance().getDialog(context));
			MyHandler.putTask(task);

		}

	}

	/**
	 * The reply is recognised in handMsg by the MD5 of the follows URL, not by a tag.
	 */
	protected void addFollowsTask(String status, String hostmid, String followid) {
		// 添加收听任务
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("owner_mid", hostmid);
		params.put("follow_mid", followid);
		params.put("status", status);
		Task task = new Task(this, Urls.postFollows(), params, Task.TYPE_POST_DATA_PARAMS,
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);

	}

	void addQuanziTask() {
		String results = cacheManager.get(key);
		if (results.isEmpty()) {
			Task task = new Task(this, Urls.getQuanzis(page,
					initHelper.getMid(), initHelper.getTopicid(), ""), null, Task.TYPE_GET_STRING_NOCACHE,
					MyDialog.getInstance().getDialog(context));
			MyHandler.putTask(task);
		} else {
			// Cached profiles are shown at once, and the refresh task gets no dialog, so nothing
			// covers the cached list while it loads.
			handMsg(results, "cache", "");
			Task task = new Task(this, Urls.getQuanzis(page,
					initHelper.getMid(), initHelper.getTopicid(), ""), null, Task.TYPE_GET_STRING_NOCACHE,
					null);
			MyHandler.putTask(task);
		}
	}

	@Override
	public void handMsg(Object... objs) {

		// objs[0] is the response body, objs[1] the tag and objs[2] is compared with the MD5 of a
		// URL; the URL checks run before the tag checks.
		if (objs[2].equals(MD5Util.getMD5String(Urls.postFollows()))) {

			// 处理收听或者取消收听
			handleFollowResult(objs[0].toString());

		} else if (objs[2].equals(MD5Util.getMD5String(Urls.postPush()))) {

			// 处理推送结果
			handlePushResult(objs[0].toString());

		} else if (objs[1].equals("top")) {
			// 处理顶部的加载
			templist = JsonUtils.string2Profiles(objs[0].toString());
			// Inserting at index 0 puts the new profiles above the existing ones.
			list.addAll(0, templist);
			adapter.notifyDataSetChanged();
			// addAll has already copied the elements into list, so clearing templist does not
			// remove them from the display.
			templist.clear();

		} else if (objs[1].equals("cache")) {
			// 处理缓存
			templist = JsonUtils.string2Profiles(objs[0].toString());
			list.addAll(templist);
			adapter.notifyDataSetChanged();
			templist.clear();

		} else {
			// 处理加载
			handleResult(objs[0].toString());
		}
	}

	protected void handlePushResult(String result) {
		// 处理推送结果
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		// Only a non-null result with code "200" refreshes the list; any other reply leaves it
		// unchanged.
		if (rs != null && rs.getCode().equals("200")) {
			adapter.notifyDataSetChanged();

		}

	}

	protected void handleFollowResult(String result) {
		// 处理收听结果
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		if (rs != null && rs.getCode().equals("200")) {

			adapter.notifyDataSetChanged();
		}

	}

	protected void handleResult(String result) {

		// The first non-empty reply replaces rows that came from the cache; an empty reply keeps
		// the cached rows visible.
		if (!isCacheRemoved) {
			if (!result.equals("")) {
				list.clear();
				isCacheRemoved = true;
			}

		}
		templist = JsonUtils.string2Profiles(result);
		if (!templist.isEmpty()) {

			list.addAll(templist);
			adapter.notifyDataSetChanged();
			// Caches the reply only while the total is at most 20, so the first page is stored and
			// later pages never overwrite it; after a second page of 20, the count of 40 skips the
			// write.
			if (adapter.getCount() <= 20) {
				cacheManager.putStringCache(key, result);
			}

		}
		templist.clear();

		// Fewer than 20 rows means there is no further page, so the footer is set to finished;
		// otherwise it stays visible for loading more.
		if (adapter.getCount() < 20) {
			mLoadingMoreHandler.loadingFinished();
		} else {
			mLoadingMoreHandler.setViewVisible();

		}

	}

	protected void toMyFollows() {
		Intent intent = new Intent(context, MyFollows.class);
		startActivity(intent);
	}

	protected void goBack() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;

		case R.id.ibtn_next:
			toMyFollows();
			break;
		case R.id.ibtn_search:
			Intent intent = new Intent(context, SearchActivity.class);
			startActivity(intent);
			MobclickAgent.onEvent(context, "search_friend");
			break;
		default:
			break;
		}

	}

	/**
	 * Anchors the popup to ibtn_next with an x offset of 10 and a y offset of 46dp converted to
	 * pixels; clicks on its items are ignored.
	 */
	void MoreClick() {

		popupWindowHelper = new PopupWindowHelper(context,
				new PopupWindowHelper.PopupClickListener() {

					@Override
					public void itemClick(int itemId) {

					}

				});
		popupWindowHelper.showPopupWindow(10, new Utils(context).dip2px(46),
				ibtn_next);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Once a popup helper exists, back dismisses it and returns false without passing the key
		// on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (popupWindowHelper != null) {
				popupWindowHelper.dismissPop();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 
	 * 滚动加载
	 */

	void addTaskMore() {

		// Requests the page held in the page field, which this class never changes from "1".
		Task task = new Task(this, Urls.getQuanzis(page, initHelper.get(InitHelper.MID),
				initHelper.getTopicid(), ""), null, Task.TYPE_GET_STRING_NOCACHE,
				MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);

	}
}
