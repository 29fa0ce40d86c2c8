/*
 * Shows the topic list and lets the user choose a topic by tapping it. On creation it queues a
 * cached request tagged "gettopic". handMsg appends topic replies through handTopicList and treats
 * any other reply as the answer to the like request that addFav posts for the tapped topic. The
 * tapped topic's "id,title" waits in attach until handleLikes, on a "200" code, stores it through
 * InitHelper as the chosen topic.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Task;
import com.example.mmode.Topic;
import com.example.myclass.MyDialog;
import com.example.push_adapter.TopicAdapter;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListActivity extends BaseActivity implements
		InterfaceHandler, View.OnClickListener, TopicAdapter.AddFavListener {

	Context context;
	MyApplication application;

	View layout_title;
	ListView gv;
	TopicAdapter adapter;
	Button ibtn_back;
	ImageButton ibtn_next;

	/**
	 * templist holds only the last parsed batch and is emptied once its items are copied into
	 * list, which backs the adapter.
	 */
	List<Topic> templist = new ArrayList<Topic>();
	List<Topic> list = new ArrayList<Topic>();

	String attach;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		application = (MyApplication) getApplication();
		setContentView(R.layout.topliclist);
		initView();
	}

	void putTask() {
		Task task = new Task(this, Urls.getTopiclistURL(), "gettopic", Task.TYPE_GET_STRING_CACHE,
				application.getDialog(context));
		MyHandler.putTask(task);
	}

	/**
	 * Set by the first non-"pre" gettopic reply, which clears list first. Topics already shown
	 * from a "pre" delivery are replaced rather than doubled, so 10 cached topics followed by 12
	 * fresh ones leave 12, not 22.
	 */
	boolean isProloadRemove = false;

	void initView() {

		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);

		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);

		ibtn_next.setVisibility(View.INVISIBLE);

		layout_title = findViewById(R.id.layout_title);
		ibtn_back.setText(context.getString(R.string.zhutilist));

		gv = (ListView) findViewById(R.id.listview_topic);

		adapter = new TopicAdapter(context, list, this);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// ID and title travel as one comma-joined string that handleLikes splits again;
				// split(",", 2)[1] keeps the whole title, commas included, even when empty.
				addFav(list.get(position).getID() + ","
						+ list.get(position).getTitle());

			}
		});
		gv.setAdapter(adapter);

		putTask();

	}

	void toSubExpandView(String pid, String topic) {
		Intent it_toexpand = new Intent(context, SubtopicListActivity.class);
		it_toexpand.putExtra("pid", pid);
		it_toexpand.putExtra("topic", topic);
		startActivity(it_toexpand);

	}

	@Override
	public void handMsg(Object... objects) {

		// Only three-argument messages are handled: the result text, a tag, and a marker. A marker
		// of "pre" sends the text straight to handTopicList whatever the tag.
		if (objects.length == 3) {

			String rst = (String) objects[0];
			String tagString = objects[1].toString();

			if(objects[2].toString().equals("pre"))
			{
				handTopicList(rst);
			}else
			{
				if (tagString.equals("gettopic")) {
					if (!isProloadRemove) {
						isProloadRemove = true;
						list.clear();
						handTopicList(rst);
					} else {
						handTopicList(rst);
					}

				} else {
					handleLikes(rst);
				}
			}
			
		

		}

	}

	/**
	 * Appends rather than replaces, so a fresh list needs a clear first, as handMsg does once.
	 */
	void handTopicList(String result) {
		templist = JsonUtils.getTopicsFromJson(result);
		list.addAll(templist);
		adapter.notifyDataSetChanged();
		templist.clear();
	}

	void handleLikes(String result) {
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		// Nothing is stored unless the result parses and its code is "200". attach must already
		// hold addFav's value when this reply arrives.
		if (rs != null && rs.getCode().equals("200")) {
			InitHelper.getInstance(context).put(InitHelper.TOPICID,
					attach.split(",")[0]);
			InitHelper.getInstance(context).put(InitHelper.TOPICTITLE,
					attach.split(",", 2)[1]);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;

		}
	}

	@Override
	public void addFav(String tid) {
		// attach keeps the whole "id,title" string for handleLikes. Only the id part is posted,
		// along with the stored mid.
		attach = tid;
		HashMap<String, Object> postPramas = new HashMap<String, Object>();
		postPramas.put("mid",
				InitHelper.getInstance(context).get(InitHelper.MID));
		postPramas.put("topicid", tid.split(",")[0]);
		Task task = new Task(this, Urls.postLike(), postPramas, Task.TYPE_POST_DATA_PARAMS,
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paused here and resumed in onResume, so the two calls stay
		// paired.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
