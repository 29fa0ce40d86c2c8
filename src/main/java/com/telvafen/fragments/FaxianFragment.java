/*
 * Shows a pull-to-refresh list of posts for the current topic, with posts whose status is 3 moved
 * out of the list into a swipeable banner header above it. newTask shows any cached page-1
 * response and then always queues a network request; both strings go through handQuestion, which
 * rebuilds the list, the banner and the footer state. Pull-to-refresh and a topic change reported
 * by the hosting HomePage queue MyHandler tasks that replace the list, while the load-more footer
 * asks LoadingMoreHandler for the next page, which is appended. list, adapter, urlString and
 * topicid are shared by all these paths.
 */
package com.telvafen.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mmode.Posts;
import com.example.mmode.Task;
import com.example.myclass.ChildViewPager;
import com.example.myclass.MyDialog;
import com.example.push_adapter.FaxianViewPagerAdapter;
import com.example.push_adapter.PostsAdapter;
import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FaxianFragment extends Fragment implements View.OnClickListener,
		InterfaceHandler, PostsAdapter.QuestionCallBack, AdapterView.OnItemClickListener {

	PostsAdapter adapter;// 帖子Adapter
	/**
	 * Holds only non-pinned posts, because status-3 posts go to the banner instead, so every row
	 * count taken from the adapter excludes pinned posts.
	 */
	List<Posts> list = new ArrayList<Posts>();// 可直接使用的数据源，每个分页都访问并返回相应的List 即可
	String quanid = "";
	Context context;
	Button ibtn_back;
	ImageButton ibtn_next;
	MyApplication application;
	ImageView img_done;
	Button btn_ok;
	EditText et_content;
	View layout_title, layout_bottom;
	PullToRefreshListView listView;
	String page = "1";
	CacheManager cacheManager;
	/**
	 * Topic id of the data last loaded; pageChanged compares the current InitHelper topic against
	 * it to decide whether to reload, and load-more builds its page URLs from it.
	 */
	String topicid;
	/**
	 * Page-1 URL for the current member and topic, used as the cache key for reads and writes, so
	 * it must be set before handQuestion runs.
	 */
	private String urlString = "";
	SparseIntArray sparseIntArray = new SparseIntArray();
	LoadingMoreHandler mLoadingMoreHandler;
	TextView tv_tips, tv_loading;
	LoadingMoreHandler.LoadingMoreListener mLoadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {

		@Override
		public void loadingComplete(JsonArray array) {
			// Appends the next page's posts to the existing rows without clearing them, so earlier
			// pages stay in place.
			for (int i = 0; i < array.size(); i++) {
				list.add(new Posts(array.get(i).getAsJsonObject()));
			}
			adapter.notifyDataSetChanged();

			// An empty page means nothing lies past the last one, so the footer is told loading is
			// finished; a non-empty page leaves it able to load again.
			if (array.size() == 0) {
				mLoadingMoreHandler.allElementsLoaded();
			}
		}
	};

	TextView tv_fatie_top, tv_quanzi_top;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		topicid = InitHelper.getInstance(context).getTopicid();
		application = (MyApplication) getActivity().getApplication();
		cacheManager = CacheManager.getInstance(context);
		// Casts the host to HomePage, so this fragment can only be attached to that activity.
		pagechange();
	}

	protected void pagechange() {

		((HomePage) getActivity()).addViewPagerChangeListener(
				new HomePage.PageChangeListener() {

					@Override
					public void pageChanged(int position) {
						// 获取当前子话题ID，如果没有变化，则不更新。
						urlString = Urls.getFaxian(InitHelper.getInstance(
								getActivity()).getMid(), "1", InitHelper
								.getInstance(getActivity()).getTopicid());

						// Only a real topic change reloads; returning to this page with the same
						// topic keeps the current list, though urlString is rebuilt either way.
						if (!topicid.equals(InitHelper.getInstance(context)
								.getTopicid())) {
							Task task = new Task(new InterfaceHandler() {

								@Override
								public void handMsg(Object... objs) {
									list.clear();
									sparseIntArray.clear();
									handQuestion(objs[0].toString());
								}
							}, urlString, "post", 0,
									MyDialog.getInstance().getSimpleDialog(
											context));

							MyHandler.putTask(task);
						}

						// Recorded after the comparison so the next page change compares against
						// the topic seen now.
						topicid = InitHelper.getInstance(context)
								.getTopicid();
					}
				}, "1");

	}
	
	View view_top;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_postlist, null);
		initView(view);

		// Runs after initView because it needs tv_loading, adapter and the footer handler to
		// exist.
		newTask();
		return view;
	}

	protected void initView(View view) {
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
		layout_title.setVisibility(View.GONE);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_ok.setText("发帖");
		btn_ok.setVisibility(View.VISIBLE);

		adapter = new PostsAdapter(context, list, this);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.listview_question);

		View view_footer = LayoutInflater.from(context).inflate(
				R.layout.layout_loadmore, null);
		mLoadingMoreHandler = new LoadingMoreHandler(view_footer, context,
				mLoadingMoreListener);
		tv_tips = (TextView) view_footer.findViewById(R.id.tv_loadmore);
		// Hidden until a full page is shown; handQuestion and the refresh reply make it visible
		// once at least 20 rows exist.
		view_footer.setVisibility(View.GONE);

		// Added before setAdapter, which older ListView versions require for footers.
		listView.getRefreshableView().addFooterView(view_footer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setRefreshListener();

		layout_bottom.setBackgroundColor(context.getResources().getColor(
				R.color.headline_1));
		img_done.setImageResource(R.drawable.tijiao);

		img_done.setOnClickListener(this);

		// Top banner: screen width minus margin, height at a 1080:500 ratio
		width = Utils.getScreenWidth(context) - new Utils().dip2px(4.0F);
		// Integer math keeps a 1080:500 ratio; for a 1076-pixel width, 1076 * 500 / 1080 gives
		// 498.
		height = width * 500 / 1080;

		view_top = LayoutInflater.from(context).inflate(
				R.layout.layout_faxian_top, null);
		
		View layout_pages = view_top.findViewById(R.id.layout_top_pages);
		layout_pages.getLayoutParams().height = height;
		
		rgp = (RadioGroup) view_top.findViewById(R.id.rgp);
		mViewPager = (ChildViewPager) view_top.findViewById(R.id.viewpager);

		// mViews is shared with this adapter; setValueForTop fills it and then notifies the
		// adapter.
		mViewPagerAdapter = new FaxianViewPagerAdapter(mViews, getActivity());
		mViewPager.setAdapter(mViewPagerAdapter);
		tv_loading = (TextView) view.findViewById(R.id.tv_loading);
		tv_quanzi_top = (TextView) view_top.findViewById(R.id.tv_quanzi_top);
		tv_fatie_top = (TextView) view_top.findViewById(R.id.tv_fatie_top);

		tv_quanzi_top.setOnClickListener(this);
		tv_fatie_top.setOnClickListener(this);
	}

	protected void setRefreshListener() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Task task = new Task(new InterfaceHandler() {

					@Override
					public void handMsg(Object... objs) {
						// An empty reply keeps the current rows but still falls through to end the
						// refresh animation below.
						if (!objs[0].toString().equals("")) {
							list.clear();
							List<Posts> _tempList = JsonUtils
									.string2Posts(objs[0].toString());

							ArrayList<Posts> top_posts = new ArrayList<Posts>();
							for (int i = 0; i < _tempList.size(); i++) {
								Posts post = _tempList.get(i);
								// 判断是否为置顶帖子
								if (post.getStatus() == 3) {
									top_posts.add(post);
								} else {
									list.add(post);
								}
							}
							adapter.notifyDataSetChanged();
							setValueForTop(top_posts);
							// Caches under the urlString field, the same key newTask reads, and
							// only when the reply fits in one page of 20 rows.
							if (adapter.getCount() <= 20) {

								cacheManager.putStringCache(urlString,
										objs[0].toString());
							}

						}
						// Called on every reply so the pull-to-refresh spinner always stops.
						listView.onRefreshComplete();

						// Fewer than 20 rows means there is no further page, for example 15 rows
						// marks all loaded, while exactly 20 shows the footer for load-more.
						if (adapter.getCount() < 20) {
							mLoadingMoreHandler.allElementsLoaded();
						} else {
							mLoadingMoreHandler.setViewVisible();
						}

					}
				}, Urls.getFaxian(
						InitHelper.getInstance(getActivity()).getMid(), "1",
						InitHelper.getInstance(getActivity()).getTopicid()),
						"post", Task.TYPE_GET_STRING_NOCACHE, null);
				MyHandler.putTask(task);
			}
		});
	}

	protected void newTask() {
		page = "1";
		urlString = Urls.getFaxian(InitHelper.getInstance(getActivity())
				.getMid(), "1", InitHelper.getInstance(getActivity())
				.getTopicid());
		String cache = cacheManager.get(urlString);
		if (!cache.equals("")) {
			handMsg(cache, "", "");
		} else {
			tv_loading.setVisibility(View.VISIBLE);
		}

		// The blocking dialog is shown only when no rows are on screen, so a cached list stays
		// usable while the network copy loads.
		Task task = new Task(this, urlString, "post", Task.TYPE_GET_STRING_NOCACHE,
				adapter.getCount() == 0 ? MyDialog.getInstance()
						.getSimpleDialog(context) : null);
		MyHandler.putTask(task);

	}

	@Override
	public void handMsg(Object... objs) {
		String result = objs[0].toString();
		tv_loading.setVisibility(View.GONE);
		// Skips the update when the reply arrives after the fragment has left its activity.
		if (getActivity() != null) {
			handQuestion(result);
		}

	}

	protected void handQuestion(String result) {
		// Clearing first makes each call replace the list, so the network reply replaces the
		// cached copy newTask showed.
		list.clear();

		List<Posts> _tempList = JsonUtils.string2Posts(result);
		ArrayList<Posts> top_posts = new ArrayList<Posts>();
		for (int i = 0; i < _tempList.size(); i++) {
			Posts post = _tempList.get(i);
			// 判断是否为置顶帖子
			if (post.getStatus() == 3) {
				top_posts.add(post);
			} else {
				list.add(post);
			}
		}
		adapter.notifyDataSetChanged();
		setValueForTop(top_posts);
		// Only a response of at most 20 non-pinned rows is cached; a 20-row page is both cached
		// and, by the next check, leaves load-more open.
		if (adapter.getCount() <= 20) {
			cacheManager.putStringCache(urlString, result);
		}

		if (adapter.getCount() < 20) {
			mLoadingMoreHandler.allElementsLoaded();
		} else {
			mLoadingMoreHandler.setViewVisible();
		}
	}

	protected void saveList(String result) {
		cacheManager.putStringCache(urlString, result);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			toAddQuestion();
			break;

		case R.id.tv_quanzi_top:
			toQuanzi();
			break;
		case R.id.tv_fatie_top:
			toFatie();
			break;

		case R.id.btn_back:
			getActivity().onBackPressed();
			break;

		case R.id.ibtn_next:
			toAddQuestion();
			break;
		}
	}

	protected void toFatie() {
		Intent intent = new Intent(getActivity(),
				ChildFragmentActivity.class);
		// Opens the post editor inside ChildFragmentActivity, which picks the fragment by its
		// class name.
		intent.putExtra("classname", AddPostFragment.class.getName());
		intent.putExtra("quanid", "175");
		startActivity(intent);
	}

	protected void toQuanzi() {
		Intent intent = new Intent(getActivity(),
				ChildFragmentActivity.class);
		intent.putExtra("classname", QuanziListFragment.class.getName());
		intent.putExtra("quanid", "1");

		startActivity(intent);
	}

	protected void toAddQuestion() {
		Bundle bundle = new Bundle();
		bundle.putString("quanid", quanid);
		AddPostFragment addQuestionActivity = new AddPostFragment();
		addQuestionActivity.setArguments(bundle);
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the load-more footer row is told apart from a post row by the view's id.
		if (view.getId() == R.id.layout_loadmore) {
			// Load-more is offered only after at least one full page of 20 rows.
			if (adapter.getCount() >= 20) {
				// Next page from the row count, for example 40 rows gives 40 / 20 + 1 = 3 and 25
				// rows gives 2.
				String page = new StringBuilder(String.valueOf(adapter
						.getCount() / 20 + 1)).toString();// 根据总条数计算其下一页
				String url = Urls.getFaxian(
						InitHelper.getInstance(getActivity()).getMid(), page,
						topicid);
				mLoadingMoreHandler.loading(url);

			}
		} else {
			if (list.size() > 0) {
				// ListView positions count header rows, so they are subtracted; with the banner
				// present there are 2 headers and position 2 maps to item 0.
				Posts post = (Posts) adapter.getItem(position - listView.getRefreshableView().getHeaderViewsCount());

				Intent intent = new Intent(getActivity(),
						ChildFragmentActivity.class);
				intent.putExtra("classname", PostDetailFragment.class.getName());
				intent.putExtra("postid",
						new StringBuilder(String.valueOf(post.getId()))
								.toString());
				intent.putExtra("title", post.getTitle());
				intent.putExtra("content", post.getJsonObject().toString());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Asks the adapter to stop playing when the fragment leaves its activity, as onStop also
		// does.
		adapter.stopPlay();
	}

	@Override
	public void onStop() {
		super.onStop();
		adapter.stopPlay();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the Umeng page span that onResume starts under the same page name.
		MobclickAgent.onPageEnd("faxianfragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("faxianfragment");
	}

	/**
	 * Banner pages, index-aligned with rbtns, since each pinned post adds one page and one radio
	 * button together.
	 */
	List<View> mViews = new ArrayList<View>(3);
	int width = 0, height = 0;
	FaxianViewPagerAdapter mViewPagerAdapter;
	ChildViewPager mViewPager = null;
	RadioGroup rgp;
	List<RadioButton> rbtns = new ArrayList<RadioButton>();

	/**
	 * Rebuilds the banner from scratch on each call, clearing pages, indicators and radio group
	 * first so results do not stack.
	 */
	protected void setValueForTop(List<Posts> _mList) {
		mViews.clear();
		rbtns.clear();
		rgp.removeAllViews();

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		for (int i = 0; i < _mList.size(); i++) {
			final Posts mpost = _mList.get(i);
			if (mpost.getStatus() == 3) {

				View view = layoutInflater.inflate(R.layout.item_voa_home,
						null);
				
				ImageView image = (ImageView) view.findViewById(R.id.img);
				view.setTag(mpost);
				TextView text = (TextView) view.findViewById(R.id.tv_title);
				text.setText(mpost.getTitle());
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				// Each pinned post needs an "image" entry in its extra JSON, which becomes the
				// banner picture.
				ImageLoader.getInstance().displayImage(
						mpost.getExtraJsonObject().get("image").getAsString(),
						image);
				image.setLayoutParams(layoutParams);

				mViews.add(view);
				RadioButton rbtn = new RadioButton(context);
				rbtn.setButtonDrawable(R.drawable.selector_chk_faxiantop);
				rbtn.setPadding(0, 0, 0, 0);
				rbtns.add(rbtn);

				// Uses the index into _mList; from handQuestion every item is pinned, so the first
				// banner page starts checked.
				if (i == 0) {
					rbtn.setChecked(true);
				}
				
				rgp.addView(rbtn);
			}

			// Each loop pass sets the same behaviour: a tap opens the post stored in the tag of
			// the page currently shown.
			mViewPager
					.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
						@Override
						public void onSingleTouch() {
							Posts post = (Posts) mViews.get(
									mViewPager.getCurrentItem()).getTag();
							Intent intent = new Intent(getActivity(),
									ChildFragmentActivity.class);
							intent.putExtra("classname",
									PostDetailFragment.class.getName());
							intent.putExtra(
									"postid",
									new StringBuilder(String.valueOf(post
											.getId())).toString());
							intent.putExtra("title", post.getTitle());
							startActivity(intent);
						}
					});
		}

		mViewPagerAdapter.notifyDataSetChanged();
		// The selected page index also indexes rbtns, so only that page's indicator stays checked.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				InfoPrinter.printLog("-------page index" + index
						+ "------------");
				resetAllRadioButtons();
				rbtns.get(index).setChecked(true);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// A header count of 1 is taken as the banner being absent and 2 as present, so the banner
		// is added or removed at most once per state.
		if (mViews.size() > 0) {
			if (listView.getRefreshableView().getHeaderViewsCount() == 1) {
				listView.getRefreshableView().addHeaderView(view_top);
			}
		} else {
			if (listView.getRefreshableView().getHeaderViewsCount() == 2) {
				listView.getRefreshableView().removeHeaderView(view_top);
			}
		}
	}

	protected void resetAllRadioButtons() {
		for (int i = 0; i < rbtns.size(); i++) {
			rbtns.get(i).setChecked(false);
		}
	}

}
