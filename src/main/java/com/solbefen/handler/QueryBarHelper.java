/*
 * Drives a dictionary search bar inside a given view. Typed text brings up a short recommendation
 * list, and a chosen or confirmed word shows its definition in an expanding panel. Text containing
 * Chinese characters goes to a translation URL instead. Dictionary lookups go through
 * DictSearchHelper, and successful ones are saved through InitHelper's word helper. Translations
 * and pronunciation downloads run on a background thread, and their results are posted back to a
 * Handler on the calling thread. The speak button uses text-to-speech when available, otherwise it
 * plays a pronunciation file cached under the MD5 of its URL. Only the three-argument constructor
 * binds the views the other methods use.
 */
package com.solbefen.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Words;
import com.example.push_listener.OnTouchListenerAlpha;
import com.example.sql.DictSearchHelper;
import com.telvafen.main.R;
import com.solbefen.anim.ExpandCollapseAnimation;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryBarHelper implements AdapterView.OnItemClickListener{
	private Button btn_speak, btn_more, btn_add, btn_close;
	private EditText et_query;
	private View layout_btns, layout_definition ;
	private TextView tv_definition;
	private ListView listView;
	private ImageView img_done ;
	private ImageView img_slide ;
	private Context context;
	private View view;
	private ProgressBar pbar_done;

	private SlideClickListener slideListener;
	private DictSearchHelper dictHelper;

	private ArrayList<Words> mStrings = new ArrayList<Words>();
	private ArrayAdapter<Words> adapter;


	/**
	 * Binds no views; the view-based methods need the other constructor.
	 */
	public QueryBarHelper(Context context){
		this.context = context;
	}

	public QueryBarHelper(Context context, View view,SlideClickListener _listener){
		this.context = context;
		this.view = view;
		this.slideListener = _listener;
		this.dictHelper = new DictSearchHelper(context);

		adapter = new ArrayAdapter<Words>(context,
				R.layout.item_simple_list, mStrings);
		init();
	}

	private void init(){
		et_query = (EditText) view.findViewById(R.id.et_query);
		layout_definition = view.findViewById(R.id.layout_showdefinition);
		layout_btns = view.findViewById(R.id.layout_btns);

		btn_speak = (Button) view.findViewById(R.id.btn_speak);
		btn_speak.setOnClickListener(mClickListener);

		btn_more = (Button) view.findViewById(R.id.btn_more);
		btn_more.setOnClickListener(mClickListener);

		btn_add = (Button) view.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(mClickListener);

		btn_close = (Button) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(mClickListener);

		tv_definition = (TextView) view.findViewById(R.id.tv_definition);

		listView = (ListView) view.findViewById(R.id.listview_recommend);

		img_done = (ImageView)view.findViewById(R.id.img_done);
		pbar_done = (ProgressBar) view.findViewById(R.id.pbar_done);
		img_slide = (ImageView) view.findViewById(R.id.img_slide);
		img_slide.setOnClickListener(mClickListener);
		img_slide.setOnTouchListener(new OnTouchListenerAlpha());

		img_done.setOnClickListener(mClickListener);
		img_done.setOnTouchListener(new OnTouchListenerAlpha());

		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		// Without a slide listener the slide icon is hidden, so its click never fires.
		if(slideListener == null){
			img_slide.setVisibility(View.GONE);
		}
	}
	private String mWord,mDefinition;
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.img_slide :
				if(slideListener != null){
					slideListener.slideClick();
				}
				break;
			case R.id.img_done :
				imgDoneClick();
				break;
			case R.id.btn_speak :
				// Text-to-speech is preferred; when InitHelper gives none, the typed text's
				// pronunciation is played from cache or downloaded.
				if( InitHelper.getInstance(context).getTts(context) != null ){
					InitHelper.getInstance(context).getTts(context).speak(et_query.getText().toString(), TextToSpeech.QUEUE_ADD, null);
				}else{
					startLoadSndByHttp(Constant.PRONUNCIATION_URL + et_query.getText().toString());
				}
				break;
			case R.id.btn_add:
					// Saves the current word and definition with flag 1, whereas saves after a
					// lookup use 0; both fields are still null before the first lookup.
					InitHelper.getInstance(context).getmWHelper().add(mWord, mDefinition, 1,System.currentTimeMillis()+"");
				break;
			case R.id.btn_close:
				closeDefinition();
				break;
			default:
					break;
			}
		}
	};
	
	void imgDoneClick(){
		// Text with any Chinese character goes to the translation URL, and all other text to the
		// local dictionary match.
		if(checkNeedTranslate(et_query.getText().toString()) ){
			getTranslate(Urls.getTranslate(getEncodingSrc(et_query.getText().toString())));
		}else{
			showMatchWord(et_query.getText().toString());
		}
		
	}
	
	/**
	 * URL-encodes the text as UTF-8, e.g. "a b" gives "a+b"; on failure the result is an empty
	 * string.
	 */
	public String getEncodingSrc(String src) {

		String result = "";
		try {
			result = URLEncoder.encode(src, "utf-8");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Chinese input leaves the list and panel as they are. Other input hides the definition and
	 * refills the recommendations.
	 */
	public void afterTextChanged(String chars) {
		if (checkNeedTranslate(chars)) {
			return;
		}

		if (layout_definition.getVisibility() == View.VISIBLE) {
			layout_definition.setVisibility(View.GONE);
		}
		List<Words> mlList = dictHelper.getRecommend(chars);

		mStrings.clear();
		// At most four recommendations are shown: five or more results are cut with subList(0,4),
		// so 7 results show the first 4, while 4 or fewer are kept whole.
		if (mlList.size() >= 5) {
			
			mStrings.addAll( mlList.subList(0,4) );
			
		}else{
			mStrings.addAll(mlList);
		}

		adapter.notifyDataSetChanged();

		if (adapter.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.GONE);
		}
	}
	/**
	 * Expects word[0] to be the word and word[1] its definition; an empty definition shows the
	 * failure text and skips saving.
	 */
	public void showMatchWord(String[] word){
		mWord = word[0];
		mDefinition = word[1];
		et_query.setText(word[0]);
		et_query.setSelection(word[0].length());
		String text = word[0] + "  " + word[1];
		if(mDefinition.equals("")){
			tv_definition.setText("查找失败，请修改单词后重新查找!");
		}else{
			tv_definition.setText(text);
		}
		if (layout_definition.getVisibility() != View.VISIBLE) {
			layout_definition.setVisibility(View.VISIBLE);

			ExpandCollapseAnimation.expand(layout_definition, 0,context);
		}
		//在查询字典的同时，保存该查询结果
		if(mDefinition.length() > 0){
			InitHelper.getInstance(context).getmWHelper().add(mWord,mDefinition, 0,System.currentTimeMillis()+"");
		}
	}
	public void showMatchWord(String myword) {
		if(myword.length() == 0){
			return ;
		}
		if (listView.getVisibility() == View.VISIBLE) {
			listView.setVisibility(View.GONE);
		}
		// dictHelper's result is read as {word, definition}, the layout the array overload takes,
		// and the steps after it repeat that overload.
		String[] word = dictHelper.getMatchWord(myword);
		mWord = word[0];
		mDefinition = word[1];
		et_query.setText(word[0]);
		et_query.setSelection(word[0].length());
		String text = word[0] + "  " + word[1];
		if(mDefinition.equals("")){
			tv_definition.setText("查找失败，请修改单词后重新查找!");
		}else{
			tv_definition.setText(text);
		}
		if (layout_definition.getVisibility() != View.VISIBLE) {
			layout_definition.setVisibility(View.VISIBLE);

			ExpandCollapseAnimation.expand(layout_definition, 0,context);
		}
		//在查询字典的同时，保存该查询结果
		if(mDefinition.length() > 0){
			InitHelper.getInstance(context).getmWHelper().add(mWord,mDefinition, 0,System.currentTimeMillis()+"");
		}
	}

	

	private void closeDefinition() {
		if (layout_definition.getVisibility() == View.VISIBLE) {
			ExpandCollapseAnimation.collapse(layout_definition, 0,context);
			layout_definition.setVisibility(View.GONE);
		}
	}
	
	private boolean checkNeedTranslate(String src) {
		if (src.length() > 0) {
			// Matches one character from U+4E00 to U+9FA5, the CJK Unified Ideographs block.
			// find() accepts it anywhere, so "apple" gives false and "apple苹果" true; empty text
			// gives false.
			String regexString = "[\u4e00-\u9fa5]";
			Pattern pattern = Pattern.compile(regexString);
			Matcher matcher = pattern.matcher(src);
			if (matcher.find()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the clicked position in mStrings, the adapter's backing list, so the chosen
		// recommendation is looked up as if it had been typed.
		showMatchWord(mStrings.get(arg2).getWord());
	}

	void getTranslate(final String src) {
		pbar_done.setVisibility(View.VISIBLE);
		img_done.setVisibility(View.INVISIBLE);
		// A no-argument Handler binds to the calling thread's looper, so this must be called on
		// the UI thread for the result to reach the views.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				pbar_done.setVisibility(View.INVISIBLE);
				img_done.setVisibility(View.VISIBLE);
				// An empty response keeps the previous definition text. Otherwise the first
				// trans_result entry's "dst" is shown, and bad JSON shows the failure text. The
				// panel is then expanded if hidden.
				if (msg.obj.toString().length() > 0) {
					try {
						JSONObject jo = new JSONObject(msg.obj.toString());
						JSONArray ja = jo.getJSONArray("trans_result");
						if (ja.length() > 0) {
							jo = ja.getJSONObject(0);
							tv_definition.setText(jo.getString("dst"));
						}
					} catch (Exception e) {
						tv_definition.setText("查找失败，请修改单词后重新查找!");
					}
				}
				if (layout_definition.getVisibility() != View.VISIBLE) {
					layout_definition.setVisibility(View.VISIBLE);
					ExpandCollapseAnimation.expand( layout_definition, 0,context);
				}
			}
		};

		Runnable run = new Runnable() {

			@Override
			public void run() {
				// The request runs on a new thread and posts its body to the handler with what =
				// 1.
				String result = HttpManager.getRequest(src);
				mHandler.sendMessage(mHandler.obtainMessage(1, result));
			}
		};
		Thread thread = new Thread(run);
		thread.start();
	}

	public void collapseRecommendList(){
		if (listView.getVisibility() == View.VISIBLE) {
			listView.setVisibility(View.GONE);
		}
	}
	public boolean checkIsLayoutVisible(){
		return layout_definition.getVisibility() == View.VISIBLE;
	}
	/**
	 * Builds the pronunciation URL from the word, then plays or downloads it the same way the
	 * speak button does.
	 */
	public void loadSndByHttp(String word){
		String url = Constant.PRONUNCIATION_URL+word;
		startLoadSndByHttp(url);
	}
	private void startLoadSndByHttp(String url ){
		String dirString = Constant.VOICE_CACHE_FOLDER+"/";
		// The cache file name is the MD5 of the full URL inside the voice cache folder, so the
		// same word always maps to the same file.
		String filepath = dirString+MD5Util.getMD5String(url);
		if (new File(filepath).exists()) {
			new RecordUtil(context).play(filepath, null);		
		}else{
			
			Toast.makeText(context, context.getString(R.string.huoqufayin), Toast.LENGTH_SHORT).show();
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					String result = msg.obj.toString();
					// An empty path counts as a failed download and shows an error toast; any
					// other value is played as a file path.
					if (result.equals("")) {
						Toast.makeText(context, context.getString(R.string.xiazaiyuyinshibai), Toast.LENGTH_SHORT).show();

					} else {
						new RecordUtil(context).play(result, null);
					}
				}
			};
			Runnable run = new Runnable() {
				@Override
				public void run() {
					String path = HttpManager.getSndRequestByHttpUrl(url);
					Message m = new Message();
					m.obj = path;
					mHandler.sendMessage(m);
				}
			};
			Thread recordThread = new Thread(run);
			recordThread.start();
		}
	}
	
	public interface SlideClickListener{
		public void slideClick();
	}
}
