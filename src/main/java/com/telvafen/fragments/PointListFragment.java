/*
 * Shows a paged list of point records for the current member, 20 rows per page. onCreateView
 * builds the list and its load-more footer. addPointListTask then shows the cached first page at
 * once and queues a fresh fetch that replaces it. Each batch of rows goes through handlePointList
 * or the footer's listener. Both append to pointlist and use the row count to decide whether the
 * footer keeps offering more.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.PointsAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

public class PointListFragment extends Fragment implements View.OnClickListener{
	
	ListView listView;
	Button btn_back;
	TextView tv_tips,tv_point;
	
	/**
	 * Backing rows for mAdapter; each parsed batch is appended here and the adapter is notified
	 * afterwards.
	 */
	List<JsonObject> pointlist = new ArrayList<JsonObject>();
	PointsAdapter mAdapter;
	LoadingMoreHandler mLoadingMoreHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_pointlist, null);
		initView(view);
		addPointListTask();
		return view;
	}
	
	protected void initView(View view){
		tv_point = (TextView) view.findViewById(R.id.tv_point);
		listView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new PointsAdapter(pointlist, getActivity());
		
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setText("圈币详情");
		
		View view_footer = LayoutInflater.from(getActivity()).inflate(R.layout.layout_loadmore, null);
		view_footer.setVisibility(View.GONE);
		// The footer gets the R.id.layout id so onClick can tell a footer tap apart from the back
		// button.
		view_footer.setId(R.id.layout);
		view_footer.setOnClickListener(this);
		mLoadingMoreHandler = new LoadingMoreHandler(view_footer, getActivity(), mLoadingMoreListener);
		tv_tips = (TextView) view_footer.findViewById(R.id.tv_loadmore);
		listView.addFooterView(view_footer);
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * Queues the next page directly, numbered count/20+1, so 20 rows ask for page 2; the reply is
	 * appended through handlePointList.
	 */
	protected void loadMorePointList(){
		Task task = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				handlePointList(objs[0].toString());
			}
		}, Urls.getPointList(InitHelper.getInstance().getMid(), (mAdapter.getCount()/20+1)+"", ""), null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	protected void addPointListTask(){
		// The cached first page is shown before the network reply so the list is not empty while
		// waiting.
		String content = CacheManager.getInstance(getActivity()).get(Urls.getPointList(InitHelper.getInstance().getMid(), "1", ""));
		if(!content.equals("")){
			handlePointList(content);
		}
		// The blocking dialog is passed only when no cached rows were loaded above.
		Task task = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				// Clearing first stops the cached rows from being shown twice once the fresh page
				// arrives.
				pointlist.clear();
				handlePointList(objs[0].toString());
				// Only a non-empty reply is cached, so an empty reply does not overwrite the last
				// stored page.
				if(pointlist.size()>0){
					CacheManager.getInstance().putStringCache(Urls.getPointList(InitHelper.getInstance().getMid(), "1", ""), objs[0].toString());
				}
			}
		}, Urls.getPointList(InitHelper.getInstance().getMid(), "1", ""),null,Task.TYPE_GET_STRING_NOCACHE, mAdapter.getCount()>0?null:MyDialog.getInstance().getSimpleDialog(getActivity()));
		MyHandler.putTask(task);
	}
	
	protected void handlePointList(String jsonString){
		JsonParseUtils parseUtils = new JsonParseUtils(jsonString);
		JsonArray array = parseUtils.getJsonArray();
		for(int i=0;i<array.size();i++){
			pointlist.add(array.get(i).getAsJsonObject());
		}
		mAdapter.notifyDataSetChanged();
		// A nonzero multiple of 20 means another page may exist, so the footer stays; 35 rows or 0
		// rows end loading.
		if(mAdapter.getCount()>0 && mAdapter.getCount()%20 ==0){
			mLoadingMoreHandler.setViewVisible();
		}else{
			mLoadingMoreHandler.allElementsLoaded();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		case R.id.layout:
			// Next page from the row count: 40 rows ask for page 3.
			mLoadingMoreHandler.loading(Urls.getPointList(InitHelper.getInstance().getMid(), (mAdapter.getCount()/20+1)+"", ""));
			break;
		}
	}

	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {
		@Override
		public void loadingComplete(JsonArray array) {
			for(int i=0;i<array.size();i++){
				pointlist.add(array.get(i).getAsJsonObject());
			}
			mAdapter.notifyDataSetChanged();
			// Same footer rule as handlePointList, applied to rows fetched by the footer.
			if(mAdapter.getCount()>0 && mAdapter.getCount()%20 ==0){
				mLoadingMoreHandler.setViewVisible();
			}else{
				mLoadingMoreHandler.allElementsLoaded();
			}
		}
	};
	
}
