/*
 * Shows a pull-to-refresh list of Digg entries and opens a tapped entry in VaExpandActivity. On
 * start, addNewTask either replays the cached first page or queues a network Task through
 * MyHandler, and every reply comes back into handMsg. Pulling down asks for newer entries, which
 * are put at the front. Reaching the bottom asks for older ones, tagged "bottom", which are added
 * at the end. The list field backs the adapter, so page numbers come from the adapter's count.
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

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.example.mmode.Digg;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.push_adapter.DiggListAdapter;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class DgList extends BaseActivity implements InterfaceHandler,View.OnClickListener{
	//缓存第一页的的内容
	public static final String KEY_DIGG = "key_digg";
	/**
	 * Holds the time of the last page-1 network request as a millisecond string; an empty value
	 * means no load has been recorded yet.
	 */
	public static final String KEY_DIGG_LASTLOAD="digg_load";
	
	PullToRefreshListView listview_digg;
	DiggListAdapter adapter;
	Context context;
	/**
	 * Scratch holder for one parsed response; handMsg copies it into list and then clears it.
	 */
	List<Digg> templist=new ArrayList<Digg>();
	/**
	 * Backs the adapter, newest first: refreshes insert at index 0 and bottom loads append, so the
	 * first and last items give the pubdate bounds for the next request.
	 */
	List<Digg> list=new ArrayList<Digg>();
	InitHelper initHelper;
	CacheManager cacheManager;
	Button ibtn_back;
	ImageButton ibtn_next;
	View layout_title;
	ListViewOnScrollListener onScrollListener;
	MyApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.digglist);
		context=this;
		initHelper=InitHelper.getInstance(context);
		cacheManager=CacheManager.getInstance(context);
		application=(MyApplication)getApplication();
		// initView must run before addNewTask, because a same-day cache hit calls handMsg at once,
		// and that uses the adapter and scroll listener set up in initView.
		initView();
		addNewTask();
		
	}
	
	void initView(){
		ibtn_back=(Button)findViewById(R.id.ibtn_back);
		ibtn_next=(ImageButton)findViewById(R.id.ibtn_next);
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.INVISIBLE);
		ibtn_back.setText(context.getString(R.string.liaomeiguo));
		layout_title=findViewById(R.id.layout_title);

		listview_digg=(PullToRefreshListView)findViewById(R.id.listview_digg);
		adapter=new DiggListAdapter(list,context);
		listview_digg.setAdapter(adapter);
		setOnScrollLisener();
		listview_digg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page number assumes 20 entries per page: with 45 rows, 45/20 = 2, so page
				// "3" is requested.
				String page=(adapter.getCount()/20+1)+"";
				Dialog dialog=((MyApplication)getApplication()).getDialog((DgList)context);
				if(list.size()>0){
					// Passes the newest pubdate as the second URL argument; the task carries no
					// "bottom" tag, so handMsg puts the reply at the front.
					Task task=new Task(DgList.this,Urls.getDiggsURL(page, list.get(0).getPubdate(), ""),null,Task.TYPE_GET_STRING_NOCACHE,dialog);
					MyHandler.putTask(task);
					
				}else{
					Task task=new Task(DgList.this,Urls.getDiggsURL(page, "", ""),null,Task.TYPE_GET_STRING_NOCACHE,dialog);
					MyHandler.putTask(task);
				}
			}
			
		});
		listview_digg.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Subtracts one from the row position before indexing list; toDiggExpand ignores a
				// result of -1.
				toDiggExpand(position-1);
			}
			
		});
		
	
	}
	
	// 进入DiggExpand页面
	void toDiggExpand(int i) {
		if (i>=0) {
			Digg digg = list.get(i);
			// VaExpandActivity reads these fields back with getBundleExtra("bundle").
			Intent intent = new Intent(context, VaExpandActivity.class);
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
	};
	
	void addNewTask(){
		String page="1";
		String lastload=initHelper.get(KEY_DIGG_LASTLOAD);
		if(lastload.equals("")){
			
			Dialog dialog=((MyApplication)getApplication()).getDialog((DgList)context);
			Task task=new Task(DgList.this,Urls.getDiggsURL(page, "", ""),null,Task.TYPE_GET_STRING_CACHE,dialog);
			MyHandler.putTask(task);
			initHelper.put(KEY_DIGG_LASTLOAD,System.currentTimeMillis()+"");
			
		}else{
			// Compares calendar days, not elapsed time: java.sql.Date.toString prints only
			// year-month-day, so a load at 23:59 and a start at 00:01 count as different days.
			Date date_last=new Date(Long.parseLong(lastload));//上次加载的日期
			Date date_now=new java.sql.Date(System.currentTimeMillis());
			// 同一天内已加载过且有缓存时直接使用缓存
			if(date_last.toString().equals(date_now.toString()) && !cacheManager.get(Urls.getDiggsURL("1", "", "")).equals("")){
				String content=cacheManager.get(Urls.getDiggsURL("1", "", ""));//获取缓存
				// Sends the cached JSON down the same path as a network reply; the empty second
				// element means it is prepended like a refresh.
				handMsg(new Object[]{content,"",""});
			}else{
				Dialog dialog=((MyApplication)getApplication()).getDialog((DgList)context);
				Task task=new Task(DgList.this,Urls.getDiggsURL(page, "", ""),null,Task.TYPE_GET_STRING_CACHE,dialog);
				MyHandler.putTask(task);
				// The time is stored before the reply arrives, so a failed load still counts as
				// today's; a later start that day then relies on the cache entry being non-empty.
				initHelper.put(KEY_DIGG_LASTLOAD,System.currentTimeMillis()+"");
			}
		}
	}
	
	@Override
	public void handMsg(Object... objs) {
		// a cached page is reused on the same day only (addNewTask): the new day's reload skips the cached "pre" copy
		if ("pre".equals(objs[2])) return;
		// An empty or null payload leaves the list untouched, but the refresh spinner is still
		// stopped below.
		if(objs[0]!=null && objs[0].toString().length()>0){
			if(objs[1].equals("bottom")){
				
				String rsl=objs[0].toString();
				templist=JsonUtils.string2Digg(rsl);
				list.addAll(templist);
				
			}else{
				String rsl=objs[0].toString();
				templist=JsonUtils.string2Digg(rsl);
				list.addAll(0, templist);
			}
			adapter.notifyDataSetChanged();
			// Keeps the scroll listener's count in step with the adapter and clears its loading
			// flag, so the next bottom scroll can send another request.
			onScrollListener.setTotalCount(adapter.getCount());
			onScrollListener.setIsLoading(false);
			
			// With nothing loaded, the next button is shown so the user can run addNewTask again.
			if(adapter.getCount()==0){
				ibtn_next.setVisibility(View.VISIBLE);
			}else{
				ibtn_next.setVisibility(View.GONE);
			}
			templist.clear();
		}
		listview_digg.onRefreshComplete();
		
	}
	
	// 将List<Digg>存入CacheManager
	void saveList2CacheManager(List<Digg> list) {
		Gson gson = new Gson();
		String str = gson.toJson(list);
		cacheManager.putStringCache(KEY_DIGG, str);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtn_back:
			finish();
			break;
		case R.id.ibtn_next:
			// Retries the first load, with the same day-and-cache check as on start.
			addNewTask();
			break;
		}
		
	}
	
	public void setOnScrollLisener() {
		onScrollListener=new ListViewOnScrollListener(new ListViewOnScrollListener.ListOnScrollBottomListener() {
			
			@Override
			public void scrollToBottom() {
				// Pages on only when something is loaded, because the oldest entry's pubdate is
				// passed as the last URL argument; the "bottom" tag matches the check in handMsg
				// that appends.
				if(list.size()>0){
					String page=(adapter.getCount()/20+1)+"";
					Dialog dialog=((MyApplication)getApplication()).getDialog((DgList)context);
					Task task=new Task(DgList.this,Urls.getDiggsURL(page, "", list.get(list.size()-1).getPubdate()),"bottom",Task.TYPE_GET_STRING_NOCACHE,dialog);
					MyHandler.putTask(task);
				}
			}
		});
		listview_digg.setOnScrollListener(onScrollListener);
		
	}

}
