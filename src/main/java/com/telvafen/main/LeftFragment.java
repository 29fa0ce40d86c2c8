/*
 * Builds a side menu whose rows all share one click handler, which opens a screen chosen by the
 * clicked view's id. It shows the member's avatar when a member id is stored. InitHelper is
 * fetched in onCreate, which runs before onCreateView, so initView can read it.
 */
package com.telvafen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solbefen.handler.InitHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LeftFragment extends Fragment implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper=InitHelper.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container.
		View view=inflater.inflate(R.layout.layout_menuleft, null);
		initView(view);
		return view;
	}
	
	InitHelper initHelper;

	View layout_myzone,layout_practice,layout_subtopic,layout_voa,layout_word,layout_set, layout_ganhuo;
	ImageView img_icon;
	void initView(View view){
		layout_myzone=view.findViewById(R.id.layout_myzone);
		layout_myzone.setOnClickListener(this);
		layout_practice=view.findViewById(R.id.layout_practice);
		layout_practice.setOnClickListener(this);
		layout_subtopic=view.findViewById(R.id.layout_mysubtopic);
		layout_subtopic.setOnClickListener(this);
		layout_voa=view.findViewById(R.id.layout_voa);
		layout_voa.setOnClickListener(this);
		layout_word=view.findViewById(R.id.layout_words);
		layout_word.setOnClickListener(this);
		layout_set=view.findViewById(R.id.layout_set);
		layout_set.setOnClickListener(this);
		layout_ganhuo = view.findViewById(R.id.layout_ganhuo);
		layout_ganhuo.setOnClickListener(this);

		img_icon=(ImageView) view.findViewById(R.id.img_icon);
		// With no member id, the image view keeps whatever the layout gives it.
		if(!initHelper.getMid().equals("")){
			ImageLoader.getInstance().displayImage(initHelper.getMyIcon(), img_icon);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Ids are checked one by one, and a view matching none of them does nothing. Note that the
		// practice row opens the message center.
		if(v.getId()==R.id.layout_myzone){
			toMyZone();
		}
		else if(v.getId()==R.id.layout_practice){
			toMessageCenter();
		}
		else if(v.getId()==R.id.layout_mysubtopic){
			toTopicList();
		}
		else if(v.getId()==R.id.layout_set){
			toSetup();
		}
		else if(v.getId()==R.id.layout_voa){
			toReddits();
		}
		else if(v.getId()==R.id.layout_words){
			toWords();
		}
		else if(v.getId() == R.id.layout_ganhuo) {
			toQuestion();
		}
	}
	
	void toMessageCenter() {
		Intent intentFree = new Intent(getActivity(),
				PushMessageActivity.class);
		// setFlags replaces any flags already on the intent with this raw value instead of adding
		// to them.
		intentFree.setFlags(1); 
		getActivity().startActivity(intentFree);
	}
	
	/**
	 * With no saved topic, opens the topic list. Otherwise opens that topic's subtopic list,
	 * passing its id as pid and its title as topic.
	 */
	void toTopicList() {
		String topic_id=(initHelper.get(InitHelper.TOPICID));
		if (topic_id.length()==0) {
			Intent intent = new Intent(getActivity(), TopicListActivity.class);
			intent.setFlags(2);
			getActivity().startActivity(intent);
		} else {
			Intent it_toexpand = new Intent(getActivity(), SubtopicListActivity.class);
			it_toexpand.putExtra("pid", topic_id);
			it_toexpand.putExtra("topic", initHelper.get(InitHelper.TOPICTITLE));
			startActivity(it_toexpand);
		}
	}
	
	void toMyZone(){
		// An empty stored profile string sends the user to the registration choice screen instead
		// of Myquanzi.
		if(initHelper.get(InitHelper.PROFILESTRING).equals("")){
			Intent intentMyzone = new Intent(getActivity(), RegisterChooseActivity.class);
			startActivity(intentMyzone);
		}else{
			Intent intent = new Intent(getActivity(),Myquanzi.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 原创阅读
	 */
	void toReddits(){
		Intent intent = new Intent(getActivity(),VOAList.class);
		startActivity(intent);
	}
	
	/**
	 * 单词库
	 */
	void toWords(){
		Intent intent = new Intent(getActivity(),WordsActivity.class);
		startActivity(intent);
	}
	
	void toSetup() {
		Intent intent = new Intent(getActivity(), SetupActivity.class);
		startActivity(intent);
	}

	/**
	 * 进入干货列表
	 */
	void toQuestion(){
		Intent intent = new Intent(getActivity(), QuestionActivity.class);
		startActivity(intent);
	}
}
