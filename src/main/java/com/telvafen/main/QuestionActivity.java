/*
 * Shows a paged list of questions for the stored topic id, first from a cached JSON copy and then
 * from the network. newTask fills the list from the cache key if an entry exists and in both
 * branches queues a page-1 request. Each result reaches handMsg, which appends parsed questions to
 * the shared list, rewrites the cache and resets the scroll listener's count and loading flag.
 * Scrolling to the bottom queues the next page. Tapping an item's answer control reveals the
 * bottom input bound to that question, and the add button opens a form whose returned question is
 * put at the top.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.example.mmode.Question;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.push_adapter.QuestionAdapter;
import com.google.gson.Gson;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionActivity extends BaseActivity implements
		View.OnClickListener, InterfaceHandler, QuestionAdapter.QuestionCallBack,AdapterView.OnItemClickListener,ListViewOnScrollListener.ListOnScrollBottomListener{
	/**
	 * Cache key under which the whole accumulated question list is stored as JSON.
	 */
	public static final String Qkey = "qkey";

	QuestionAdapter adapter;
	ListView listView;
	Context context;
	MyApplication application;
	Button ibtn_back;
	ImageButton ibtn_next;
	View layout_title, layout_bottom;
	/**
	 * list backs the adapter; templist holds one parsed batch only until it has been appended to
	 * list.
	 */
	List<Question> templist = new ArrayList<Question>(),
			list = new ArrayList<Question>();
	/**
	 * qid stays empty until addAnswer picks a question; page is kept as a string because
	 * Urls.getQuestions takes it that way.
	 */
	String qid = "", page = "1";
	EditText et_content;
	ImageView img_done;
	ListViewOnScrollListener mListViewOnScrollListener;
	/**
	 * isCacheRemove makes the cached entries get dropped once, on the first response with a
	 * non-empty second argument.
	 */
	boolean isCacheRemove = false, isPreloadRemove=false;
	CacheManager cacheManager ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question);
		context = QuestionActivity.this;
		application = (MyApplication) getApplication();
		cacheManager = CacheManager.getInstance(context);
		initView();
		newTask();
	}

	void initView() {
		mListViewOnScrollListener = new ListViewOnScrollListener(this);
		layout_bottom = findViewById(R.id.layout_bottom_query);
		layout_bottom.setVisibility(View.GONE);
		img_done = (ImageView) (layout_bottom.findViewById(R.id.img_done));
		et_content = (EditText) (layout_bottom.findViewById(R.id.et_query));
		ibtn_back = (Button) findViewById(R.id.ibtn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.add_n);
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.VISIBLE);
		layout_title = findViewById(R.id.layout_title);
		ibtn_back.setText(context.getString(R.string.yingyudidaoshuo));
		adapter = new QuestionAdapter(context, list, this);
		listView = (ListView) findViewById(R.id.listview_question);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(mListViewOnScrollListener);
		layout_bottom.setBackgroundColor(context.getResources().getColor(
				R.color.headline_1));
		img_done.setImageResource(R.drawable.tijiao);
		img_done.setOnClickListener(this);
	}


	void newTask() {
		Task task;
		String cacheJSON = cacheManager.get(Qkey);
		// Cache hit: the cached JSON is shown at once with an empty tag, so handMsg appends
		// instead of clearing, and the refresh request runs without a loading dialog.
		if (!cacheJSON.equals("")) {
			handMsg(cacheJSON, "", "");
			page = "1";
			task = new Task(this, Urls.getQuestions(page, InitHelper.getInstance(context).getTopicid()),
					"ganhuo", Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		} else {
			page = "1";
			// No cache: the list is empty, so the page-1 request shows a loading dialog.
			task = new Task(this, Urls.getQuestions(page, InitHelper.getInstance(context).getTopicid()),
					"ganhuo", Task.TYPE_GET_STRING_NOCACHE, application.getDialog(context));
			MyHandler.putTask(task);
		}
	}

	@Override
	public void handMsg(Object... obj) {
		String result = obj[0].toString();
		// The first call with a non-empty second argument clears list so the cached entries are
		// replaced rather than duplicated; later calls only append.
		if(!this.isCacheRemove&&!obj[1].equals("")){
			list.clear();
			isCacheRemove=true;
		}
		handQuestion(result);
		// The listener compares this count with the visible rows to detect the bottom, so it must
		// follow every append.
		mListViewOnScrollListener.setTotalCount(adapter.getCount());
		mListViewOnScrollListener.setIsLoading(false);
	}

	void handQuestion(String result) {
		templist = JsonUtils.string2Questions(result);
		list.addAll(templist);
		adapter.notifyDataSetChanged();
		// Clearing is harmless to list because addAll already copied the element references.
		templist.clear();
		// An empty result does not overwrite the previous cache.
		if(list.size()>0){
			saveList(list);
		}
	}

	void saveList(List<Question> list) {
		Gson gson = new Gson();
		// The entire list is serialized, so the cache grows with each loaded page.
		String listJson = gson.toJson(list).toString();
		cacheManager.putStringCache(Qkey, listJson);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_done:
			addAnswers();
			break;
		case R.id.ibtn_back:
			finish();
			break;
		case R.id.ibtn_next:
			toAddQuestion();
			break;
		default:
			break;
		}
	}

	void toAddQuestion() {
		Intent intent = new Intent(context, AddQuestion.class);
		// Request code 3 is the one onActivityResult checks for.
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		if (resultCode == RESULT_OK && requestCode==3) {
			Question qst = (Question) data.getExtras()
					.getSerializable("question");
			// The new question goes to index 0; it reaches the cache only when handQuestion next
			// calls saveList.
			list.add(0, qst);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 提交回答 */
	void addAnswers() {
		// qid comes from the last addAnswer call; likes starts at 0 and title is sent empty.
		HashMap<String, Object> map = new HashMap<String, Object>();
		Task task;
		map.put("qid", qid);
		map.put("mid", InitHelper.getInstance(context).get(InitHelper.MID));
		map.put("likes", 0);
		map.put("title", "");
		map.put("content", et_content.getText().toString());
		task = new Task(this, Urls.postAnswer(), map, Task.TYPE_POST_DATA_PARAMS,
				application.getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public void addAnswer(View v) {
		// Expects the clicked view's tag to be an Integer position into list.
		int position =(Integer) v.getTag();
		qid = list.get(position).getQid();
		layout_bottom.setVisibility(View.VISIBLE);
	}

	@Override
	public void getAnswers(View v) {

	}

	@Override
	public void shareQuestion(View v) {

	}

	/**
	 * 打开单条问题的详情页
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent it_qstExpand = new Intent(context, QuestionExpand.class);
		it_qstExpand.putExtra("qid", list.get(position).getQid());
		it_qstExpand.putExtra("title", list.get(position).getTitle());
		startActivity(it_qstExpand);
	}

	
	//刷新加载更多。
	@Override
	public void scrollToBottom() {
		// Assumes 20 questions per page: 40 loaded gives 40/20+1 = page 3, and 45 loaded also
		// gives page 3 because of integer division.
		page = (adapter.getCount() / 20 + 1) + "";
		Task task = new Task(this, Urls.getQuestions(page, InitHelper.getInstance(context).getTopicid()),
				null, Task.TYPE_GET_STRING_CACHE, application.getDialog(context));
		MyHandler.putTask(task);
		// Blocks further bottom triggers until handMsg resets the flag.
		mListViewOnScrollListener.setIsLoading(true);
	}
}
