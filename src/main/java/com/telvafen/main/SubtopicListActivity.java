/*
 * Lists the subtopics of one topic. onCreate takes the topic id and title from the intent, or from
 * InitHelper when they are absent, and queues a GET through MyHandler with this activity as the
 * handler. handMsg parses each reply into the shared list and refreshes the adapter. A tap
 * forwards the incoming extras, plus the subtopic's id and title, to
 * MessageExpandFragmentActivity.
 */
package com.telvafen.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.mmode.SubTopic;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.SubtopicAdapter;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题(extra "pid", 标题 "topic")的子话题列表; 点击子话题开始练习对话,
 * 从用户列表进入时带来的 userid/screenname/usericon/tomid 一并传给对话页
 */
public class SubtopicListActivity extends BaseActivity implements InterfaceHandler, AdapterView.OnItemClickListener {
	/**
	 * The adapter and handMsg share this list, and handMsg refills it in place so the adapter
	 * keeps the same list object.
	 */
	List<SubTopic> list = new ArrayList<SubTopic>();
	SubtopicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subtopiclist);
		InitHelper initHelper = InitHelper.getInstance(this);
		String pid = getIntent().getStringExtra("pid");
		String topic = getIntent().getStringExtra("topic");
		// The intent's extras take priority; InitHelper's stored topic id and title are used only
		// when the intent lacks them.
		if (pid == null)
			pid = initHelper.getTopicid();
		if (topic == null)
			topic = initHelper.getTopicTitle();

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(topic);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new SubtopicAdapter(list, this, topic);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Queued once, on create; its replies arrive in handMsg on this activity.
		MyHandler.putTask(new Task(this, Urls.getSubTopicURL(pid, "1", "0"), null, Task.TYPE_GET_STRING_CACHE,
				MyDialog.getInstance().getSimpleDialog(this)));
	}

	@Override
	public void handMsg(Object... objs) {
		// 先收到缓存("pre")再收到网络结果; 空结果不覆盖已显示的列表
		List<SubTopic> subs = JsonUtils.string2SubtopicList(objs[0] == null ? "" : objs[0].toString());
		if (subs.size() > 0) {
			list.clear();
			list.addAll(subs);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SubTopic sub = list.get(position);
		Intent intent = new Intent(this, MessageExpandFragmentActivity.class);
		// This screen's incoming extras are copied first, so the sid, title and where set after
		// them override any extras with the same names.
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		// The id is passed as a String extra.
		intent.putExtra("sid", sub.getId() + "");
		intent.putExtra("title", sub.getTitle());
		intent.putExtra("where", "topic");
		startActivity(intent);
	}
}
