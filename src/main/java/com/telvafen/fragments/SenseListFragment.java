/*
 * Shows a grid of sense entries held as JSON objects. On creation it registers an empty
 * page-change listener with the hosting HomePage, then inflates the layout and binds an adapter
 * over mList. The list is filled first from the disk cache and then from a queued network task.
 * Tapping an item opens ChildFragmentActivity with CourseListFragment's class name and the item's
 * title and id.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.SenselistAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

public class SenseListFragment extends Fragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casts getActivity() to HomePage, so this fragment only works when attached to that
		// activity.
		addPageChangeListener();
	}

	protected void addPageChangeListener() {
		((HomePage) getActivity())
				.addViewPagerChangeListener(new HomePage.PageChangeListener() {

					@Override
					public void pageChanged(int position) {
					}
				}, "0");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_senselist, null);
		initView(view);
		return view;
	}

	GridView gridView;
	/**
	 * The adapter, both loaders and the click listener share this one list, so any change to it
	 * must be followed by notifyDataSetChanged.
	 */
	List<JsonObject> mList = new ArrayList<JsonObject>();
	SenselistAdapter mAdapter;

	protected void initView(View view) {
		gridView = (GridView) view.findViewById(R.id.gridview);
		mAdapter = new SenselistAdapter(getActivity(), mList);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(onItemClickListener);
		// Called only after mAdapter exists, because both loading paths notify it.
		addSenseListTask();
	}

	protected void addSenseListTask() {
		String path = Urls.getSenseList(InitHelper.getInstance().getMid(),
				InitHelper.getInstance().getTopicid());

		// 先从硬盘缓存中获取缓存的信息
		String temp = CacheManager.getInstance(getActivity()).get(path);
		// An empty string means nothing is cached; otherwise the cached items show before the
		// request returns.
		if (!temp.equals("")) {
			JsonArray jsonArray = new JsonParseUtils(temp).getJsonArray();
			for (int i = 0; i < jsonArray.size(); i++) {
				mList.add(jsonArray.get(i).getAsJsonObject());
			}
			mAdapter.notifyDataSetChanged();
		}

		MyHandler.putTask(new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... params) {
				// params[0] carries the response body; its items replace any cached
				// ones.
				JsonArray jsonArray = new JsonParseUtils(params[0].toString())
						.getJsonArray();
				// Clears only when the response has items, so an empty response leaves cached
				// entries visible: with 3 cached and 0 returned, 3 stay.
				if (jsonArray.size() > 0)
					mList.clear();
				for (int i = 0; i < jsonArray.size(); i++) {
					mList.add(jsonArray.get(i).getAsJsonObject());
				}
				mAdapter.notifyDataSetChanged();
			}
		}, path, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getSimpleDialog(getActivity())));

	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes mList directly in the adapter's order, and each item needs a string
			// "title" and an integer "id".
			JsonObject jb = mList.get(position);
			Intent intent = new Intent(getActivity(),
					ChildFragmentActivity.class);
			intent.putExtra("classname", CourseListFragment.class.getName());
			intent.putExtra("title", jb.get("title").getAsString());
			intent.putExtra("sense_id", jb.get("id").getAsInt());
			getActivity().startActivity(intent);
		}
	};
}
