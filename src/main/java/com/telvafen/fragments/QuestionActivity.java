/*
 * Shows a paged list of questions for the current topic, first from a cached JSON copy and then
 * refreshed from the network. newTask shows any cached list at once and queues a page-1 request.
 * Each reply arrives in handMsg, which appends the parsed questions through handQuestion and
 * rewrites the cache with the whole list. Scrolling to the bottom queues the next page, and
 * tapping a row opens QuestionExpand. The add button starts AddQuestion for a result, and an
 * item's answer callback reveals a bottom bar whose submit posts an answer for the remembered qid.
 */
package com.telvafen.fragments;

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

import com.example.mmode.Question;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.push_adapter.QuestionAdapter;
import com.google.gson.Gson;
import com.telvafen.main.AddQuestion;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionActivity extends BaseActivity implements View.OnClickListener,
		InterfaceHandler,QuestionAdapter.QuestionCallBack,AdapterView.OnItemClickListener,
		ListViewOnScrollListener.ListOnScrollBottomListener{

	QuestionAdapter adapter;
	/**
	 * Holds one parsed batch only while handQuestion appends it to list, and is emptied right
	 * after.
	 */
	List<Question> templist = new ArrayList<Question>();
	/**
	 * Backing list shared with the adapter; every change here is followed by notifyDataSetChanged
	 * so the ListView stays in step.
	 */
	List<Question> list = new ArrayList<Question>();
	ListViewOnScrollListener mListViewOnScrollListener;
	View layout_title,layout_bottom;
	Context context;
	Button ibtn_back;
	ListView listView;
	EditText et_content;
	ImageView img_done;
	ImageButton ibtn_next;
	MyApplication application;
	/**
	 * The question the answer bar posts for; addAnswer sets it, and it stays empty until an item's
	 * answer action runs.
	 */
	String qid = "";
	String page = "1";
	CacheManager cacheManager;
	/**
	 * Cache key under which saveList stores the serialized list and newTask reads it back.
	 */
	public static final String Qkey = "qkey";
	/**
	 * isCacheRemove makes handMsg drop the cached rows only once.
	 */
	boolean isCacheRemove = false,isPreloadRemove = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_postlist);
		context = this;
		application = (MyApplication)getApplication();
		cacheManager = CacheManager.getInstance(context);
		initView();
		newTask();
	}

	protected void initView(){
		mListViewOnScrollListener = new ListViewOnScrollListener(this);
		layout_bottom =  findViewById(R.id.layout_bottom_query);
		// The bar starts hidden, so the submit button cannot be pressed before addAnswer has
		// picked a question.
		layout_bottom.setVisibility(View.GONE);
		img_done = (ImageView) layout_bottom.findViewById(R.id.img_done);
		et_content = (EditText) layout_bottom.findViewById(R.id.et_query);
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next =  (ImageButton) findViewById(R.id.ibtn_next);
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
		layout_bottom.setBackgroundColor(context.getResources().getColor(R.color.headline_1));
		img_done.setImageResource(R.drawable.tijiao);
		img_done.setOnClickListener(this);
	}

	void newTask(){
		//load cache
		String cache = cacheManager.get(Qkey);
		if(!cache.equals("")){
			handMsg(cache,"","");
			page = "1";
			// With cached rows already visible, the refresh is queued with a null dialog; the
			// other branch shows a dialog because the screen is empty.
			Task task = new Task(this, Urls.getQuestions(page,
					InitHelper.getInstance(context).getTopicid()), "ganhuo", 0,null);
			MyHandler.putTask(task);
		}else {
			page = "1";
			Task task = new Task(this, Urls.getQuestions(page,
					InitHelper.getInstance(context).getTopicid()), "ganhuo", 0,application.getDialog(context));
			MyHandler.putTask(task);
		}
	}
	void handQuestion(String result){
		templist = JsonUtils.string2Questions(result);
		list.addAll(templist);
		adapter.notifyDataSetChanged();	
		// Clearing templist does not touch list, because addAll copied the references into it.
		templist.clear();
		// An empty list is never written, which leaves any earlier cache entry in place.
		if(list.size()>0){
			saveList(list);
		}
	}
	void saveList(List<Question> list2){
		// The full list is serialized, not just the new batch, so the cache holds every row shown
		// after this load.
		String string = new Gson().toJson(list2).toString();
		cacheManager.putStringCache(Qkey, string);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_next:
			toAddQuestion();
			break;
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.img_done:
			addAnswers();
			break;
		default:
			break;
		}
	}
	
	void toAddQuestion(){
		Intent intent = new Intent(context,AddQuestion.class);
		// Request code 3 is the value onActivityResult checks before it accepts the new question.
		startActivityForResult(intent, 3);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK&&requestCode==3){
			// The new question goes to the top and reaches the cache only at the next saveList
			// call.
			Question question = (Question)data.getExtras().getSerializable("question");
			list.add(0, question);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void handMsg(Object... objs) {
		String result = objs[0].toString();
		// Example: cached rows arrive with an empty second argument and stay. The first reply with
		// a non-empty second argument clears them and sets the flag, so later pages append instead
		// of wiping the list.
		if(!isCacheRemove){
			if(!objs[1].equals("")){
				list.clear();
				isCacheRemove = true;
			}
		}
		handQuestion(result);
		// Passing the new row count and clearing the loading flag set in scrollToBottom lets the
		// scroll listener ask for another page.
		mListViewOnScrollListener.setTotalCount(adapter.getCount());
		mListViewOnScrollListener.setIsLoading(false);
	}

	void addAnswers(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("qid", qid);
		params.put("mid", InitHelper.getInstance(context).get("9"));
		params.put("likes", 0);
		params.put("title", "");
		params.put("content", et_content.getText().toString());
		Task task = new Task(this, Urls.postAnswer(),params,7,
				application.getDialog(context));
		MyHandler.putTask(task);
	}
	@Override
	public void addAnswer(View view) {
		// The tag is read as the row's position in list, which selects the question to answer.
		int position = (Integer)view.getTag();
		qid = list.get(position).getQid();
		layout_bottom.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void shareQuestion(View view) {
		
	}

	@Override
	public void getAnswers(View view) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent(context,QuestionExpand.class);
		intent.putExtra("qid", list.get(arg2).getQid());
		intent.putExtra("title", list.get(arg2).getTitle());	
		startActivity(intent);
	}

	@Override
	public void scrollToBottom() {
		// Pages are counted as 20 rows. With 40 rows shown, 40/20+1 gives page "3"; with 45 rows,
		// integer division still gives "3".
		page = new StringBuilder(String.valueOf((adapter.getCount()/20)+1)).toString();
		Task task = new Task(this, Urls.getQuestions(page,
				InitHelper.getInstance(context).getTopicid()), null, 1,application.getDialog(context));
		MyHandler.putTask(task);
		// The flag stays set until handMsg clears it after the reply.
		mListViewOnScrollListener.setIsLoading(true);
	}
}
