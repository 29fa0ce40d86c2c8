/*
 * Lists topics and lets the user set one as the current topic. initView binds the adapter and
 * queues the topic-list request; handMsg routes three-argument results by their tag and third
 * value. Topic results fill the list, and any other tag is treated as the reply to a like. Tapping
 * a row calls addFav with "id,title", which keeps that string in attach and posts the id. On code
 * "200", handleLikes stores the id and title in InitHelper.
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

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.example.mmode.HttpResultSet;
import com.example.mmode.Task;
import com.example.mmode.Topic;
import com.example.myclass.MyDialog;
import com.example.push_adapter.TopicAdapter;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TpcListActivity extends BaseActivity implements InterfaceHandler,
		View.OnClickListener,TopicAdapter.AddFavListener {
	
	TopicAdapter adapter; Context context;
	ListView gv;
	Button ibtn_back;
	ImageButton ibtn_next;
	View layout_title;
	MyApplication application;
	List<Topic> templist = new ArrayList<Topic>(),
			list = new ArrayList<Topic>();
	String attach; // 用于添加喜欢记录，格式为 "话题id,标题"
	/**
	 * Makes the first network topic result clear preloaded entries exactly once.
	 */
	boolean isProloadRemove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = TpcListActivity.this;
		application = (MyApplication) getApplication();
		setContentView(R.layout.topliclist);
		initView();
	}

	void putTask() {
		Task task;
		task = new Task(this, Urls.getTopiclistURL(), "gettopic", Task.TYPE_GET_STRING_CACHE,
				application.getDialog(context));
		MyHandler.putTask(task);
	}

	void initView() {
		ibtn_back = (Button) findViewById(R.id.ibtn_back);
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
				addFav(list.get(position).getID() + "," + list.get(position).getTitle());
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
	public void handMsg(Object... obj) {
		// Messages without exactly three arguments are ignored.
		if (obj.length == 3) {
			String rst = (String) obj[0];
			String tag = obj[1].toString();
			// A third value of "pre" marks preloaded data, which is appended without clearing.
			if (obj[2].toString().equals("pre")) {
				handTopicList(rst);
			} else {
				if (tag.equals("gettopic")) {
					if(!this.isProloadRemove){
						this.isProloadRemove=true;
						list.clear();
						handTopicList(rst);
					}else{
						handTopicList(rst);
					}
				} else {
					handleLikes(rst);
				}
			}
		}
	}

	/** 处理话题列表 */
	void handTopicList(String rst) {
		templist = JsonUtils.getTopicsFromJson(rst);
		list.addAll(templist);
		adapter.notifyDataSetChanged();
		templist.clear();
	}

	/**
	 * 处理喜欢记录（即添加喜欢）
	 * 
	 * @param rst
	 */
	void handleLikes(String rst) {
		// A null parse result is ignored, leaving the stored topic unchanged.
		HttpResultSet rs = JsonUtils.getPosterResult(rst); if(rs!=null){
		if (rs.getCode().equals("200")) {
				// 添加喜欢之后更新本地缓存
				InitHelper.getInstance(context).put(InitHelper.TOPICID,
						attach.split(",")[0]);
				InitHelper.getInstance(context).put(InitHelper.TOPICTITLE,
						attach.split(",", 2)[1]);
			// Redraws the rows after the stored topic changes.
			adapter.notifyDataSetChanged();
		}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void addFav(String topicid) {
		attach = topicid;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mid", InitHelper.getInstance(context).get(InitHelper.MID));
		// Only the id part of "id,title" is sent.
		map.put("topicid", topicid.split(",")[0]);
		Task task = new Task(this, Urls.postLike(), map, Task.TYPE_POST_DATA_PARAMS, MyDialog
				.getInstance().getDialog(context, "正努力处理中，请稍等。。。"));
		MyHandler.putTask(task);
	}

}
