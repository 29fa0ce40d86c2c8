/*
 * Shows the circles list in two parts. A horizontal grid holds the circles the user has joined,
 * with the ones they created first, and a vertical stack below holds all other circles, each with
 * a join button. addQuanziListTask builds the first-page URL and renders any cached response at
 * once through handleQuanziList, then queues a fresh request whose reply returns through handMsg
 * into the same method. handleQuanziList splits entries between mList and mList_attended and
 * rebuilds the views, while the load-more row appends later pages through mLoadingMoreListener.
 * Joining posts to the server and, on success, adds the entry to the grid.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.PointType;
import com.example.mmode.Quanzi;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.AttendedQuanziAdapter;
import com.example.push_adapter.QuanziAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements InterfaceHandler so that queued HTTP tasks deliver their response text to handMsg. It
 * is also the click listener for the title and header buttons.
 */
public class QuanziListFragment extends Fragment implements InterfaceHandler,View.OnClickListener{

	ImageButton ibtn_next,ibtn_chaxun;
	TextView tv_createquanzi;
	LinearLayout layout_listview;
	/**
	 * Circles whose usermid is empty. These are laid out as separate row views by notifyDataChange
	 * and are not shown in a ListView.
	 */
	List<Quanzi> mList=new ArrayList<Quanzi>();
	View view_loadmore,view_attendedquanzi;
	/**
	 * Never changed in the shown code, so the first request always asks for page 1.
	 */
	int page=1;
	View layout_title;

	String topicid,mid;
	InitHelper initHelper;
	
	RelativeLayout layout_attend;
	Button btn_back,btn_ok;
	GridView gridView;
	AttendedQuanziAdapter attendedQuanziAdapter;
	QuanziAdapter quanziAdapter;
	/**
	 * Joined circles shown in the grid. Entries whose createusermid equals the current user id are
	 * inserted at the front.
	 */
	List<Quanzi> mList_attended=new ArrayList<Quanzi>();
	/**
	 * Entries received so far across all pages, counting both lists. It decides the next page
	 * number and whether the load-more row is shown.
	 */
	int loadedCount=0;
	
	/**
	 * URL of the last first-page request. handleQuanziList stores the response in the cache under
	 * this key.
	 */
	String urlString="";

	/**
	 * Appends a further page without clearing, unlike handleQuanziList. An empty page changes
	 * nothing, so the current rows, including the load-more row, stay as they are.
	 */
	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener=new LoadingMoreHandler.LoadingMoreListener() {
		
		@Override
		public void loadingComplete(JsonArray jArray) {
			if(jArray.size()>0&&getActivity()!=null){
				// Example: after a first page of 20 and a second page of 7, loadedCount is 27.
				// Since 27 % 20 is not 0, notifyDataChange drops the load-more row.
				loadedCount+=jArray.size();
				for(int i=0;i<jArray.size();i++){
					JsonObject object=jArray.get(i).getAsJsonObject();
					if(object.get("usermid").getAsString().equals("")){
						mList.add(new Quanzi(object));
					}else if(object.get("createusermid").getAsString().equals(initHelper.getMid())){
						// Inserting at index 0 puts created circles ahead of the other joined
						// ones. The last created entry received ends up first.
						mList_attended.add(0,new Quanzi(object));
					}else {
						mList_attended.add(new Quanzi(object));
					}
				}
				notifyDataChange();
				AttendedQuanziAdapterChanged();
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if(mList.size()>0){
				Quanzi quanzi=mList.get(arg2);
				Intent intent=new Intent(getActivity(),ChildFragmentActivity.class);
				intent.putExtra("classname", QuanziDetailFragment.class.getName());
				intent.putExtra("quanid", quanzi.getId()+"");
				getActivity().startActivity(intent);
			}
		}
	};
	View view_quanzi_header;
	LoadingMoreHandler mLoadingHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the topic and user at creation so that pageChanged can detect when either one
		// changes.
		initHelper=InitHelper.getInstance(getActivity());
		topicid=initHelper.getTopicid();
		mid=initHelper.getMid();
		addPageChangeListener();
	}

	/**
	 * The listener is registered with HomePage under the key "1". Outside HomePage no reload on
	 * page change happens.
	 */
	protected void addPageChangeListener(){
		if(getActivity() instanceof HomePage){
			((HomePage)getActivity()).addViewPagerChangeListener(new HomePage.PageChangeListener() {
				
				@Override
				public void pageChanged(int position) {
					// reload when the topic or the logged-in user changed since the last visit
					if(!(topicid.equals(initHelper.getTopicid()))||!(mid.equals(initHelper.getMid()))){
						addQuanziListTask();
					}
					// Updated after the comparison so that the next page change compares against
					// the values just seen.
					topicid=initHelper.getTopicid();
					mid=initHelper.getMid();
					
				}
			},"1");
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.layout_quanzilist, null);
		initialView(view);
		
		return view;
	}

	/**
	 * The grid and its adapter are set up first because notifyDataChange reads
	 * attendedQuanziAdapter. addQuanziListTask runs last because a cache hit renders immediately
	 * and needs every view and adapter to exist.
	 */
	protected void initialView(View view) {
		initialAttendedQuanziView(view);
		view_quanzi_header=LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_quanzi, null);
		ibtn_chaxun=(ImageButton)view_quanzi_header.findViewById(R.id.ibtn_chaxun);
		ibtn_chaxun.setOnClickListener(this);
		((TextView)view_quanzi_header.findViewById(R.id.tv_title)).setText("所有圈子");
		ibtn_next=(ImageButton)view.findViewById(R.id.ibtn_next);
		layout_title=view.findViewById(R.id.layout_title);
		
		layout_listview=(LinearLayout)view.findViewById(R.id.layout_quanzis);

		tv_createquanzi=(TextView)view.findViewById(R.id.tv_create);
		
		ibtn_next.setOnClickListener(this);
		ibtn_next.setImageResource(R.drawable.ic_add);
		btn_back=(Button)view.findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.quanzi));
		btn_back.setOnClickListener(this);
		
		btn_ok=(Button)view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_ok.setText(getString(R.string.chuangjianquanzi));
		btn_ok.setVisibility(View.VISIBLE);
		
		tv_createquanzi.setOnClickListener(this);
		
		// This adapter is never attached to a list. It only produces row views for
		// notifyDataChange.
		quanziAdapter=new QuanziAdapter(getActivity(), mList);
		
		// A "type" argument switches to a per-user circle list and takes the title from the
		// "title" argument.
		if(getArguments()!=null&&getArguments().containsKey("type")){
			btn_back.setText(getArguments().getString("title"));
		}
		view_loadmore=LayoutInflater.from(getActivity()).inflate(R.layout.layout_loadmore, null);
		mLoadingHandler=new LoadingMoreHandler(view_loadmore, getActivity(), mLoadingMoreListener);
		view_loadmore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// pages hold 20 entries each
				String p=loadedCount/20+1+"";
				String url="";
				// Uses the same URL choice as addQuanziListTask, but with the computed page
				// number.
				if(getArguments()!=null&&getArguments().containsKey("type")){
					if(getArguments().containsKey("mid")){
						url=Urls.getMyQuanziList(getArguments().getString("mid"), p);
					}else{
						url=Urls.getMyQuanziList(initHelper.getMid(), p);
					}
				}else{
					url=Urls.getQuanziList("new", p, initHelper.getTopicid(), initHelper.getMid());
				}
				mLoadingHandler.loading(url);
			}
		});
		
		// Inside HomePage the pager supplies the title, so this fragment's own title bar is
		// hidden.
		if(getActivity() instanceof HomePage){
			layout_title.setVisibility(View.GONE);
		}else {
			layout_title.setVisibility(View.VISIBLE);
		}
		addQuanziListTask();
	}

	protected void initialAttendedQuanziView(View view) {
		view_attendedquanzi=view.findViewById(R.id.layout_wodequanzi);
		layout_attend=(RelativeLayout)view_attendedquanzi.findViewById(R.id.layout_bottom);
		gridView=(GridView)view_attendedquanzi.findViewById(R.id.gridview_users);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes mList_attended directly, because it is the list that backs
				// the grid's adapter.
				Quanzi quanzi=mList_attended.get(arg2);
				Intent intent=new Intent(getActivity(),ChildFragmentActivity.class);
				intent.putExtra("classname", QuanziDetailFragment.class.getName());
				intent.putExtra("quanid", quanzi.getId()+"");
				getActivity().startActivity(intent);
			}
		});
		// 80dp matches item_width in AttendedQuanziAdapterChanged, which sizes the grid's width.
		gridView.setColumnWidth(new Utils(getActivity()).dip2px(80));
		attendedQuanziAdapter=new AttendedQuanziAdapter(getActivity(), mList_attended);
		gridView.setAdapter(attendedQuanziAdapter);
	}
	
	protected void addQuanziListTask(){
		if(getArguments()!=null&&getArguments().containsKey("type")){
			if(getArguments().containsKey("mid")){
				urlString=Urls.getMyQuanziList(getArguments().getString("mid"),"1");
			}else {
				urlString=Urls.getMyQuanziList(initHelper.getMid(),"1");
			}
		}else{
			urlString=Urls.getQuanziList("new", page+"", initHelper.getTopicid(), initHelper.getMid());
		}
		// show cached data at once and refresh quietly; without a cache show the loading dialog
		if(!CacheManager.getInstance(getActivity()).get(urlString).equals("")){
			handleQuanziList(CacheManager.getInstance(getActivity()).get(urlString));
			// No dialog is passed because cached rows are already showing. The fresh reply
			// replaces them through handMsg.
			Task task=new Task(this, urlString, null, Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}else{
			// With nothing cached, the loading dialog is passed to the task.
			Task task=new Task(this, urlString, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(getActivity()));
			MyHandler.putTask(task);
		}
		
	}

	@Override
	public void handMsg(Object... objs) {
		// The first argument is the response text. It is parsed the same way whether it comes from
		// the network or the cache.
		String result=objs[0].toString();
		handleQuanziList(result);
	}
	
	protected void handleQuanziList(String result){
		JsonArray array=new JsonParseUtils(result).getJsonArray();
		// An empty array or a detached fragment leaves the lists and the cache untouched, so
		// whatever is already shown stays.
		if(array.size()>0&&getActivity()!=null){
			mList.clear();
			mList_attended.clear();
			// The count restarts from the size of the first page, because both lists were just
			// cleared.
			loadedCount=array.size();
			for(int i=0;i<array.size();i++){
				JsonObject object=array.get(i).getAsJsonObject();
				// a non-empty usermid marks a joined circle; circles the user created come first
				if(object.get("usermid").getAsString().equals("")){
					mList.add(new Quanzi(object));
				}else {
					if(object.get("createusermid").getAsString().equals(initHelper.getMid())){
						mList_attended.add(0,new Quanzi(object));
					}else {
						mList_attended.add(new Quanzi(object));
					}
				}
			}
			quanziAdapter.notifyDataSetChanged();
			notifyDataChange();
			AttendedQuanziAdapterChanged();
			// The response is cached only after it parsed to a non-empty array. A cache hit
			// therefore always renders something.
			CacheManager.getInstance(getActivity()).putStringCache(urlString, result);
		}
	}
	

	protected void setHeight(BaseAdapter adapter,ListView listView){
		int listViewHeight = 0;
        int adaptCount = adapter.getCount();
        int divider_height=new Utils().dip2px(4,getActivity());
        for (int i = 0; i < adaptCount; i++) {
            View temp = adapter.getView(i, null, listView);
            temp.measure(0, 0);
            listViewHeight += temp.getMeasuredHeight()+divider_height;
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height=listViewHeight;
        listView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Rebuilds the container from scratch in this order: the joined grid if it has items, the
	 * header, one row per mList entry, then load-more. removeAllViews must come first because the
	 * same grid, header and load-more views are added again on every call, and a view can have
	 * only one parent.
	 */
	protected void notifyDataChange(){
		layout_listview.removeAllViews();
		if(attendedQuanziAdapter.getCount()>0){
			layout_listview.addView(view_attendedquanzi);
			tv_createquanzi.setVisibility(View.VISIBLE);
		}
		layout_listview.addView(view_quanzi_header);
		for(int i=0;i<quanziAdapter.getCount();i++){
			// Called with no recycled view, so each row is a new view.
			View view=quanziAdapter.getView(i, null, null);
			// The tag carries the Quanzi so that the click handler reads its entry from the
			// clicked view rather than from the loop index.
			view.setTag(mList.get(i));
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mList.size()>0){
						Quanzi quanzi=(Quanzi) arg0.getTag();
						Intent intent=new Intent(getActivity(),ChildFragmentActivity.class);
						intent.putExtra("classname", QuanziDetailFragment.class.getName());
						intent.putExtra("quanid", quanzi.getId()+"");
						getActivity().startActivity(intent);
					}
				}
			});
			TextView tv_attend=(TextView)view.findViewById(R.id.tv_attend);
			tv_attend.setTag(mList.get(i));
			tv_attend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Quanzi quanzi=(Quanzi)arg0.getTag();
					attendQuanzi(arg0,initHelper.getMid(),quanzi.getId()+"");
				}
			});
			layout_listview.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// a full page means more entries may follow
		if(loadedCount%20==0){
			layout_listview.addView(view_loadmore);
		}
	}
	
	/**
	 * Sizes the grid to exactly fit every item side by side. Example: 3 items give a width of
	 * 3·80dp + 2·8dp = 256dp, converted to pixels, with a height of 118dp.
	 */
	protected void AttendedQuanziAdapterChanged(){
		if(attendedQuanziAdapter.getCount()>0){
			view_attendedquanzi.setVisibility(View.VISIBLE);
			int itemWidth_Height=new Utils(getActivity()).dip2px(118);
			int item_width=new Utils(getActivity()).dip2px(80);
			int width=attendedQuanziAdapter.getCount()*item_width+
					new Utils(getActivity()).dip2px(8)*(attendedQuanziAdapter.getCount()-1);
			LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams
					(width, itemWidth_Height);
			gridView.setLayoutParams(layoutParams);
			attendedQuanziAdapter.notifyDataSetChanged();
		}else{
			view_attendedquanzi.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View arg0) {
		int id=arg0.getId();
		switch (id) {
		case R.id.ibtn_next:
		case R.id.ibtn_search:
			
			break;
		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		// Pushes the create fragment onto the host activity's back stack under the tag
		// "createquanzi".
		case R.id.btn_ok:{
			CreateQuanziFragment createQuanziFragment=new CreateQuanziFragment();
			((ChildFragmentActivity)getActivity()).addFragmentBackstack(createQuanziFragment, "createquanzi");
			break;}
		case R.id.tv_create:{
			// An empty user id means no one is logged in, so the registration dialog is shown
			// instead of the create screen.
			if(initHelper.getMid().equals("")){
				MyDialog.getInstance().getRegistrationDialog(getActivity());
			}else {
				Intent intent=new Intent(getActivity(),ChildFragmentActivity.class);
				intent.putExtra("classname", CreateQuanziFragment.class.getName());
				startActivity(intent);
			}
			break;}
		case R.id.ibtn_chaxun:{
			Intent intent=new Intent(getActivity(),ChildFragmentActivity.class);
			intent.putExtra("classname", QuanziSearchFragment.class.getName());
			startActivity(intent);
			break;}
		}
	}
	
	/**
	 * tv is the tapped join button, which is hidden on success. The user id is checked again here
	 * so that a logged-out user gets the registration dialog.
	 */
	protected void attendQuanzi(final View tv,String mid,final String quanid){
		if(initHelper.getMid().equals("")){
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		}else {
			HashMap<String, Object> params=new HashMap<String, Object>();
			params.put("mid", mid);
			params.put("quanid",quanid);
			params.put("extras","");
			Task task=new Task(new InterfaceHandler() {
				
				@Override
				public void handMsg(Object... objs) {
					HttpResultSet mHttpResultSet=new HttpResultSet(objs[0].toString());
					// Success requires the code "200" and an attached fragment. Anything else
					// shows the failure toast, but only while the activity exists.
					if(mHttpResultSet.getCode().equals("200")&&getActivity()!=null){
						new PointHandler(getActivity()).addPoint(PointType.ATTEND_QUANZI);
						tv.setVisibility(View.INVISIBLE);
						for(int i=0;i<mList.size();i++){
							Quanzi quanzi=mList.get(i);
							if(String.valueOf(quanzi.getId()).equals(quanid)){
								JsonObject jObject=quanzi.getJsonObject();
								// Sets "users" to 1 in the entry's JSON before it is stored back.
								jObject.addProperty("users", 1);
								quanzi.setJsonObject(jObject);
								// The entry is appended to the grid and also kept in mList at the
								// same index. notifyDataChange then redraws the rows.
								mList_attended.add(quanzi);
								AttendedQuanziAdapterChanged();
								mList.set(i, quanzi);
								notifyDataChange();
								// Stops at the first entry whose id matches.
								break;
							}
						}
						
					}else{
						if(getActivity()!=null)
						Toast.makeText(getActivity(), getString(R.string.jiaruquanzishibaishibai), Toast.LENGTH_SHORT).show();
					}
				}
			}, Urls.postAddUserInQuanzi(),params , Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance().getDialog(getActivity()));
			MyHandler.putTask(task);
		}
	}
	
}
