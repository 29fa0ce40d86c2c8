/*
 * Lists posts for a circle, a member's own posts or the current member's favourites, chosen by the
 * "type" argument, and lets members open, add or delete posts. newTask shows the cached first page
 * and queues a fresh fetch whose reply reaches handMsg and handQuestion, which skip post ids
 * already shown. Pull-to-refresh rebuilds the list from the first page, while the footer and
 * scroll callbacks append later pages. The first-page URL kept in urlString is also the cache key.
 */
package com.telvafen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Posts;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.myclass.MyDialog;
import com.example.push_adapter.PostsAdapter;
import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostListFragment extends Fragment implements View.OnClickListener, InterfaceHandler, PostsAdapter.QuestionCallBack ,AdapterView.OnItemClickListener,
ListViewOnScrollListener.ListOnScrollBottomListener{
	PullToRefreshListView listView;
	PostsAdapter adapter;
	Context context;
	List<Posts> list = new ArrayList<Posts>();

	MyApplication application;
	/**
	 * Circle id from the arguments, empty when none was passed; it is also handed to
	 * AddPostFragment.
	 */
	String quanid = "";
	String page = "1";	//加载更多的用
	CacheManager cacheManager;
	Button ibtn_back, btn_ok;
	ImageButton ibtn_next;
	
	LoadingMoreHandler mLoadingMoreHandler;
	ListViewOnScrollListener mListViewOnScrollListener;
	View layout_bottom, layout_title;
	
	/**
	 * First-page URL set by setRefreshListener and newTask; refresh and handQuestion cache replies
	 * under it.
	 */
	private String urlString = "";
	ImageView img_done;
	EditText et_content;
	
	/**
	 * Post ids already shown map to 1 so handQuestion can skip repeats; entries are never removed,
	 * even after a delete or refresh.
	 */
	SparseIntArray sparseIntArray = new SparseIntArray();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		application = (MyApplication) getActivity().getApplication();
		cacheManager = CacheManager.getInstance(context);
		
		// Arguments may be absent here, so quanid then keeps the empty string.
		if(getArguments()!=null && getArguments().containsKey("quanid")){
			quanid = getArguments().getString("quanid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_postlist, null);
		initView(view);
		newTask();
		return view;
	}

	protected void initView(View view) {
		mListViewOnScrollListener = new ListViewOnScrollListener(this);
		layout_bottom = view.findViewById(R.id.layout_bottom_query);
		layout_bottom.setVisibility(View.GONE);
		img_done = (ImageView) layout_bottom.findViewById(R.id.img_done);
		et_content = (EditText) layout_bottom.findViewById(R.id.et_query);

		ibtn_back = (Button) view.findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_add);
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.GONE);
		layout_title = view.findViewById(R.id.layout_title);
		// Label from "name" plus a suffix; replaced at the end of initView when a "title" argument
		// exists.
		ibtn_back.setText(getArguments().getString("name")+context.getString(R.string.tieziliebiao));

		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_ok.setText("发帖");
		// Posting is offered when the arguments carry addpost 1 or when the current member created
		// the circle.
		if((getArguments().containsKey("addpost") && getArguments().getInt("addpost")==1) || 
				(getArguments().containsKey("createusermid") && getArguments().getString("createusermid").equals(InitHelper.getInstance().getMid()))){
			btn_ok.setVisibility(View.VISIBLE);
		}else{		//去掉发帖的权限
			btn_ok.setVisibility(View.GONE);
		}

		adapter = new PostsAdapter(context, list, this);
		listView = (PullToRefreshListView) view.findViewById(R.id.listview_question);

		View view_footer = LayoutInflater.from(context).inflate(R.layout.layout_loadmore, null);
		view_footer.setVisibility(View.GONE);
		mLoadingMoreHandler = new LoadingMoreHandler(view_footer, context, mLoadingMoreListener);
		tv_tips = (TextView) view_footer.findViewById(R.id.tv_loadmore);
		// The footer is added to the inner ListView held by the pull-to-refresh wrapper.
		listView.getRefreshableView().addFooterView(view_footer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		setRefreshListener();
		layout_bottom.setBackgroundColor(context.getResources().getColor(R.color.headline_1));
		img_done.setImageResource(R.drawable.tijiao);
		img_done.setOnClickListener(this);
		
		if(getArguments()!=null && getArguments().containsKey("title")){
			ibtn_back.setText(getArguments().getString("title"));
		}
	}
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        	// Positions run one ahead of list indexes, so position 1 is list.get(0); out-of-range
        	// positions such as the footer are not consumed.
        	if(arg2-1 < 0 || arg2-1 >= list.size()){
        		return false;
        	}
        	final Posts mPost = list.get(arg2-1);
        	String createmid = getArguments().containsKey("createusermid")? getArguments().getString("createusermid"):"";
        	String postmd = mPost.getMid();		//帖子的创建者
        	String usermid = InitHelper.getInstance(PostListFragment.this.context).getMid();
        	// Only the circle creator or the post's author gets the menu; for others the press is
        	// still consumed by returning true.
        	if(createmid.equals(usermid) || postmd.equals(usermid)){
        		List<String> list = new ArrayList<String>();
        		list.add("删除帖子");
        		MyDialog.getInstance().getListDialog(PostListFragment.this.context, list, "请选择：", new MyDialog.MyDialogCallback() {
					
					@Override
					public void onItemClick(int positon, Object data) {
						// The dialog holds a single entry, so index 0 is the delete choice.
						if(positon==0){
							deletePosts(mPost.getId()+"");
						}
					}
				},null);
        	}
        	return true;
         }
    };
	
	/**
	 * 删除帖子
	 * @param postid
	 */
	protected void deletePosts(final String postid){
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("mid", InitHelper.getInstance().getMid());
		param.put("id", postid);
		Task task = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
				// The reply can arrive after the fragment is detached, and then nothing is
				// touched.
				if(getActivity() == null){
					return;
				}
				// On code "200" only the first post with a matching id is removed; any other code
				// keeps the list and shows a toast.
				if(mHttpResultSet.getCode().equals("200")){
					for(int i=0;i<list.size();i++){
						Posts mPosts = list.get(i);
						if(String.valueOf(mPosts.getId()).equals(postid)){
							list.remove(i);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}else{
					Toast.makeText(context, "帖子删除失败!", 0).show();
				}
			}
		}, Urls.postDeletePost(), param, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	protected void setRefreshListener() {
		// Picks the first-page URL by type: "wodetiezi" uses the "mid" argument, "shoucang" the
		// current member, and no type the circle's list; another type leaves urlString as it was.
		if(getArguments()!=null && getArguments().containsKey("type")){
			if(getArguments().getString("type").equals("wodetiezi"))
				this.urlString = Urls.getWodeTiezi(getArguments().getString("mid"), "1");
			else if(getArguments().getString("type").equals("shoucang"))
				this.urlString = Urls.getShoucangList(InitHelper.getInstance(getActivity()).getMid(), "1");
		}else{
			urlString = Urls.getPostList(quanid, "1");
		}
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Task task = new Task(new InterfaceHandler() {
					@Override
					public void handMsg(Object... objs) {
						// An empty reply keeps the current rows; the refresh indicator is stopped
						// either way.
						if (!objs[0].toString().equals("")) {
							// Refresh rebuilds the list straight from the reply without consulting
							// sparseIntArray.
							list.clear();
							List<Posts> _tempList = JsonUtils.string2Posts(objs[0].toString());
							// Inserting from last to first at index 0 keeps reply order: a reply
							// of A, B, C shows A, B, C.
							for (int i = _tempList.size()-1; i >= 0 ; i--) {
								Posts p = _tempList.get(i);
								list.add(0, p);
							}
							adapter.notifyDataSetChanged();

							// Only a reply that fits in one page of 20 is cached as the first
							// page.
							if (adapter.getCount() <= 20) {
								cacheManager.putStringCache(urlString, objs[0].toString());
							}
						}
						listView.onRefreshComplete();
					}
				}, urlString, "post", Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(getActivity()));
				MyHandler.putTask(task);
			}
		});
	}
	
	TextView tv_tips;
	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {
		@Override
		public void loadingComplete(JsonArray array) {
			for(int i=0;i<array.size();i++){
				// Footer pages are appended without the sparseIntArray check.
				list.add(new Posts(array.get(i).getAsJsonObject()));
			}
			adapter.notifyDataSetChanged();
			// A page of fewer than 20 rows ends loading. Otherwise the footer stays visible.
			if(array.size()<20){
				mLoadingMoreHandler.loadingFinished();
			}else{
				mLoadingMoreHandler.setViewVisible();
			}
		}
	};
	
	/**
	 * Same URL choice as setRefreshListener; cached content is shown first through handMsg, then
	 * the live first page is queued with this fragment as handler.
	 */
	protected void newTask() {
		if(getArguments()!=null && getArguments().containsKey("type")){
			if(getArguments().getString("type").equals("wodetiezi"))
				this.urlString = Urls.getWodeTiezi(getArguments().getString("mid"), "1");
			else if(getArguments().getString("type").equals("shoucang"))
				this.urlString = Urls.getShoucangList(InitHelper.getInstance(getActivity()).getMid(), "1");
		}else{
			urlString = Urls.getPostList(quanid, "1");
		}

		String content = this.cacheManager.get(urlString);
		if (!content.equals("")) {
			handMsg(content, "", "");
		}
		page = "1";
		// The blocking dialog appears only when no cached page was shown.
		Task task = new Task(this, urlString, "post", Task.TYPE_GET_STRING_NOCACHE,content.equals("") ? MyDialog.getInstance().getSimpleDialog(context) : null);
		MyHandler.putTask(task);
	}

	@Override
	public void handMsg(Object... objs) {
		String tempResultString = objs[0].toString();
		// Replies arriving after detach are dropped before handQuestion touches the list.
		if (getActivity() == null) {
			return;
		}
		handQuestion(tempResultString);
	}

	protected void handQuestion(String content) {
		List<Posts> _tempList = JsonUtils.string2Posts(content);
		for (int i = 0; i < _tempList.size(); i++) {
			Posts p = _tempList.get(i);
			// With cached ids 5 and 6 shown, a live reply of 5, 6, 7 appends only 7, so cache
			// followed by network shows no duplicates.
			if(sparseIntArray.get(p.getId())!=1){
				list.add(p);
				sparseIntArray.put(p.getId(), 1);
			}
		}
		adapter.notifyDataSetChanged();

		// 12 rows are cached and end loading; exactly 20 are cached and keep the footer; 25 skip
		// the cache and keep the footer.
		if (adapter.getCount() <= 20) {
			saveList(content);
		}
		if (adapter.getCount() < 20) {
			mLoadingMoreHandler.loadingFinished();
		} else {
			mLoadingMoreHandler.setViewVisible();
		}
	}

	protected void saveList(String content) {
		cacheManager.putStringCache(urlString, content);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_ok:
			toAddQuestion();
			break;
		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		case R.id.ibtn_next:
			toAddQuestion();
			break;
		}

	}

	/**
	 * 发布帖子
	 */
	protected void toAddQuestion() {
		// Only the circle id is passed on; both btn_ok and ibtn_next lead here.
		Bundle _bundle = new Bundle();
		_bundle.putString("quanid", quanid);
		AddPostFragment mAddPostFragment = new AddPostFragment();
		mAddPostFragment.setArguments(_bundle);
		((ChildFragmentActivity) getActivity()).addFragmentBackstack(mAddPostFragment, null);
	}

	@Override
	public void addAnswer(View view) {
	}

	@Override
	public void shareQuestion(View view) {
	}

	@Override
	public void getAnswers(View view) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The footer only loads more once a full page is showing. With 40 rows it asks for page 3.
		// It pages through the same list as newTask.
		if (arg1.getId() == R.id.layout_loadmore) {
			if (adapter.getCount() >= 20) {
				String url = "";
				if(getArguments()!=null && "wodetiezi".equals(getArguments().getString("type"))){
					url = Urls.getWodeTiezi(getArguments().getString("mid"), adapter.getCount() / 20 + 1+"");
				}else if(getArguments()!=null && getArguments().containsKey("type")){
					url = Urls.getShoucangList(InitHelper.getInstance(getActivity()).getMid(), adapter.getCount() / 20 + 1+"");
				}else{
					url = Urls.getPostList(quanid, adapter.getCount() / 20 + 1+"");
				}
				mLoadingMoreHandler.loading(url);
			}
		} else {
			// The tapped row is position minus one, the same offset as the long press; the bundle
			// carries id, title and raw JSON, and PostDetailFragment goes on the back stack tagged
			// "postdetail".
			if(list.size()>0){
				Bundle bundle = new Bundle();
				bundle.putString("postid", list.get(arg2-1).getId()+"");
				bundle.putString("title", list.get(arg2-1).getTitle());
				bundle.putString("content", list.get(arg2-1).getJsonObject().toString());
				PostDetailFragment mQuestionDetailFragment = new PostDetailFragment();
				mQuestionDetailFragment.setArguments(bundle);
				((ChildFragmentActivity) getActivity()).addFragmentBackstack(mQuestionDetailFragment,"postdetail");
			}
		}
	}

	@Override
	public void scrollToBottom() {
		// Page from the row count, so 20 rows ask for page 2; the reply reaches handMsg, so
		// handQuestion's id check applies, and setIsLoading(true) marks the scroll listener as
		// loading.
		page = adapter.getCount() / 20 + 1+"";
		Task task = new Task(this, Urls.getQuestions(page, InitHelper.getInstance(context).getTopicid()), null,
				Task.TYPE_GET_STRING_CACHE, application.getDialog(context));
		MyHandler.putTask(task);
		mListViewOnScrollListener.setIsLoading(true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The adapter's stopPlay is called on detach as well as in onStop.
		adapter.stopPlay();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops the adapter's playback whenever the fragment stops.
		adapter.stopPlay();
	}
}
