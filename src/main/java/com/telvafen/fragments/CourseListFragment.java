/*
 * Shows a paged list of courses for one sense id and opens a dialogue screen for the tapped
 * course. onCreateView builds the list with a load-more footer, then addCourseListTask shows any
 * cached first page and always queues a network fetch that replaces it. handleCourseList and the
 * footer listener both append parsed JSON objects to courseList, the list the adapter was built
 * on, and use the resulting count to decide whether another page may exist.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.CourseListAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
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

/**
 * 
 * @explain  课程列表
 *
 */
public class CourseListFragment extends Fragment implements View.OnClickListener {

	ListView listView;
	Button btn_back;
	TextView tv_tips;
	CourseListAdapter mAdapter;
	LoadingMoreHandler mLoadingMoreHandler;

	
	/**
	 * The adapter is built on this list in initView, so it is only cleared and appended to, never
	 * replaced, and each change is followed by notifyDataSetChanged.
	 */
	List<JsonObject> courseList=new ArrayList<JsonObject>();

	
	String sense_id ="";
	String title="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments holding an int under "sense_id"; the int is turned into a string so
		// it can go straight into the request URL.
		sense_id = getArguments().getInt("sense_id") + "";
		title=getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.layout_courselist,null) ;
		initView(view);
		addCourseListTask();
		return view;
	}

	protected void initView(View view){
		listView = (ListView)view.findViewById(R.id.listview);
		mAdapter =new CourseListAdapter(courseList,getActivity());
		
		//titile
		btn_back = (Button) view.findViewById(R.id.btn_back);

		btn_back.setOnClickListener(this);
		btn_back.setText(title);
		
		//footer
		View view_footer=LayoutInflater.from(getActivity()).inflate(R.layout.layout_loadmore, null);
		view_footer.setVisibility(View.GONE);
		view_footer.setId(R.id.layout);
		view_footer.setOnClickListener(this);
		
		// The footer is handed to the load-more helper together with mLoadingMoreListener, whose
		// loadingComplete appends each further page it is given.
		mLoadingMoreHandler=new LoadingMoreHandler(view_footer, getActivity(), mLoadingMoreListener);
		
		tv_tips=(TextView)view_footer.findViewById(R.id.tv_loadmore);
		
		listView.addFooterView(view_footer);
		
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	protected void addCourseListTask(){
		String url =Urls.getCourseList(InitHelper.getInstance().getMid(), sense_id);
		
		// A non-empty cached string is rendered at once so the list is not blank; the network task
		// below is queued either way.
		String cache=CacheManager.getInstance(getActivity()).get(url);
		if(!cache.equals("")){
			courseList.clear();
			handleCourseList(cache);
		}
		
		// The blocking dialog is passed only when the adapter is still empty, that is when nothing
		// came from the cache.
		MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				// Clearing first makes the fresh result replace the cached rows instead of adding
				// to them.
				courseList.clear();
				handleCourseList(objs[0].toString());
				if(courseList.size()>0){
					// Only a non-empty result is cached, stored as the list's string form under
					// the same URL used as the lookup key.
					CacheManager.getInstance().putStringCache(url, courseList.toString());
				}
				
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE,mAdapter.getCount()>0 ? null :  MyDialog.getInstance().getSimpleDialog(getActivity())));
	}
	
	protected void handleCourseList(String result){
		JsonArray array = new JsonParseUtils(result).getJsonArray();
		for (int i = 0; i < array.size(); i++) {
			courseList.add((array.get(i)).getAsJsonObject());
		}
		
		mAdapter.notifyDataSetChanged();
		// A positive multiple of 20 is read as a full page, so the footer is offered for more; for
		// example 40 rows shows it, while 35 or 0 marks everything loaded.
		if (mAdapter.getCount() > 0 && mAdapter.getCount() % 20 == 0) {
			mLoadingMoreHandler.setViewVisible();
		} else {
			mLoadingMoreHandler.allElementsLoaded();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_back){
			getActivity().onBackPressed();
		}

		else if (v.getId() == R.id.layout) {
			// The next page number is count / 20 + 1, so with 40 rows loaded this requests page 3.
			mLoadingMoreHandler.loading(Urls.getCourseList(
					InitHelper.getInstance().getMid(), sense_id) + "&page=" + (mAdapter.getCount()/ 20 + 1));
		}
	
	}
	
	AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is used directly as an index into courseList; the footer has its own
			// click listener.
			JsonObject object =courseList.get(position);
			
			Bundle bundle = new Bundle();
				bundle.putString("data", object.toString());
				DialogueFragment dialogueFragment = new DialogueFragment();
				dialogueFragment.setArguments(bundle);	
				
				((ChildFragmentActivity)getActivity()).addFragmentBackstack(dialogueFragment, "dialoguefragment");
				
		}
	};
	
	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener=new LoadingMoreHandler.LoadingMoreListener() {
		
		@Override
		public void loadingComplete(JsonArray array) {
			// Same append-and-check as handleCourseList, but without clearing, so each new page
			// extends the rows already shown.
			for (int i = 0; i < array.size(); i++) {
				courseList.add((array.get(i)).getAsJsonObject());
			}
			mAdapter.notifyDataSetChanged();
			if (mAdapter.getCount() > 0 && mAdapter.getCount() % 20 == 0) {
				mLoadingMoreHandler.setViewVisible();
			} else {
				mLoadingMoreHandler.allElementsLoaded();
			}
		}
	};
		
}
