/*
 * Shows the words stored by WHelper in a list, with a header row holding a tip that is visible
 * only when the list is empty. A long press on a word opens a MyDialog list of options, and the
 * dialog reports the chosen index and the word back through onItemClick. Speaking a word uses the
 * TextToSpeech engine shared by InitHelper when it exists. Otherwise QueryBarHelper loads the
 * sound over HTTP. Extending TTSActivity runs the engine check when the screen resumes.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.mmode.Words;
import com.example.myclass.MyDialog;
import com.example.push_adapter.WordsAdapter;
import com.solbefen.base.TTSActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.QueryBarHelper;
import com.solbefen.handler.WHelper;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * 生词本
 */
public class WordsActivity extends TTSActivity implements MyDialog.MyDialogCallback,AdapterView.OnItemLongClickListener,AbsListView.OnScrollListener, InterfaceHandler, View.OnClickListener,WordsAdapter.ItemClick {

	WordsAdapter adapter; 
	ListView listview;
	View layout_title;
	
	Button ibtn_back;
	ImageButton ibtn_next;
	TextView tv_tips;
	int lastIndex = 0;
	Context context;
	List<Words> list=new ArrayList<Words>();
	
	InitHelper initHelper;
	WHelper wordHelper;
	
	/**
	 * Only addWordsTask reads topic.
	 */
	String topic="0";
	/**
	 * Page key passed to WHelper.getHistory when loading.
	 */
	String page="1";
	MyApplication application;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.words);
		application = (MyApplication) getApplication();
		
		context = this;
		   
		initHelper = InitHelper.getInstance(context);
		wordHelper = initHelper.getmWHelper(); 
		
		initView();
		
	}
	
	void initView(){
		// The order matters: index 0 means pronounce and index 1 means delete, matching the
		// branches in onItemClick.
		itemOptions.add(getString(R.string.fayin));
		itemOptions.add(getString(R.string.shanchu));
		
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);//下一页
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		// No paging is offered, so the next-page button stays hidden but keeps its space.
		ibtn_next.setVisibility(View.INVISIBLE);
		
		layout_title = findViewById(R.id.layout_title);
		
		ibtn_back.setText(context.getString(R.string.dancijiyi));
		
		listview = (ListView) findViewById(R.id.listview_word);
		listview.setOnItemLongClickListener(this);
		// Added as a header, this row takes adapter position 0, so word rows start at position 1.
		View view_footer = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
		tv_tips= (TextView) view_footer.findViewById(R.id.tv_title);
		tv_tips.setText(getString(R.string.meiyoudancichaxunjilu));
		tv_tips.setVisibility(View.GONE);
		// The header is added before setAdapter, which older Android versions require.
		listview.addHeaderView(view_footer);
		adapter = new WordsAdapter(this, list,this);
		listview.setAdapter(adapter);
		// Fills the list synchronously from local storage. No network call is made here.
		loadWords();
		
	}
	
	void addWordsTask(){
		Task task = new Task(this, Urls.getWordsByTopic(topic,"1"), null, Task.TYPE_GET_STRING_CACHE, application.getDialog(context));
		MyHandler.putTask(task);
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastIndex = firstVisibleItem + visibleItemCount -1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			adapter.getCount();
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// A null first argument leaves the list untouched.
		if(objs[0]!=null) {
			
			adapter.notifyDataSetChanged();
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		
		
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
		
	}

	
	void loadWords(){
		// addAll appends, so calling loadWords again without clearing would duplicate every entry.
		list.addAll(wordHelper.getHistory(page));
		if(list.size()==0){
			tv_tips.setVisibility(View.VISIBLE);
		}else{
			tv_tips.setVisibility(View.GONE);
		}
		
		
		
	}

	@Override
	public void wordSpeak(String word) {
		// Prefers the engine shared by TTSActivity and falls back to fetching audio over HTTP.
		if(initHelper.getTts(this)!=null){
			initHelper.getTts(this).speak(word, TextToSpeech.QUEUE_ADD, null);
		}else {
			new QueryBarHelper(context).loadSndByHttp(word);
		}
	}
	
	/**
	 * A field initializer, so it is filled before onCreate calls initView, which adds the two
	 * labels.
	 */
	ArrayList<String> itemOptions = new ArrayList<String>();

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Position 0 is the header and is ignored. For example, position 3 maps to list index 2.
		if(arg2>0) {
			MyDialog.getInstance().getListDialog(context, 
					itemOptions, list.get(arg2-1).getWord(), this,list.get(arg2-1));
		}
		// Returning false reports the long press as not consumed.
		return false;
	}

	@Override
	public void onItemClick(int position, Object object) {
		if(position==0){
			spkWord(object);
		}else if(position==6){
			addFav(object);
		}else if(position==1){
			deleteWords(object);
		}
	}
	void deleteWords(Object object){
		Words w = (Words) object;
		// Removes the word from storage by its text, then from the in-memory list by object
		// equality.
		wordHelper.delete(w.getWord());
		list.remove(w);
		// The tip's visibility is set only in loadWords, so a deletion does not update it.
		adapter.notifyDataSetChanged();
	}
	
	
	void addFav(Object object){
		
	}
	void spkWord(Object object){
		Words w = (Words) object;
		if(initHelper.getTts(this)!=null){
			// Same choice as wordSpeak: the shared engine if present, otherwise HTTP audio.
			initHelper.getTts(this).speak(w.getWord(), TextToSpeech.QUEUE_ADD, null);
		}else {
			QueryBarHelper bar = new QueryBarHelper(context);
			bar.loadSndByHttp(w.getWord());
		}
		
	}
	
}
