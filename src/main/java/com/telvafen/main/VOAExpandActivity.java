/*
 * Shows one article. Its id comes from the intent, and its JSON is read from CacheManager or
 * fetched by a queued task. handMsg then fills the title, catalog, date, body, image and share bar
 * from that JSON. The body goes through SpanableHandler backed by a DictSearchHelper, and word
 * matches return through queryWord to the bottom query bar. When the JSON has a usable sound
 * entry, the speaker view is tagged with the sound address and a click fetches and plays it.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.ContentAdapter;
import com.example.sql.DictSearchHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.solbefen.base.TTSActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.QueryBarHelper;
import com.solbefen.handler.ShareHandler;
import com.solbefen.handler.SpanableHandler;
import com.main.utils.ImageDownloadTask;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.main.utils.VoicePlayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.StringReader;

public class VOAExpandActivity extends TTSActivity implements
		InterfaceHandler, ContentAdapter.ContentAdapterListener, View.OnClickListener {

	/**
	 * bundle is the intent's "bundle" extra and may be null. bundle_share is filled in handMsg
	 * with the fields given to ShareHandler.
	 */
	Bundle bundle, bundle_share;
	Context context;

	QueryBarHelper mQueryBarHelper;
	SpanableHandler mSpanableHandler;

	View layout_query;

	private TextView tv_title, tv_pubdate, tv_catalog;
	private TextView tv_content;
	private ImageView img_digg;
	private ImageView img_speaker;

	View layout_voice;

	View layout_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.diggexpand);
		context = this;
		initView();

	}

	protected void initView() {

		mSpanableHandler = new SpanableHandler(this, new DictSearchHelper(
				getApplicationContext()));
		bundle = getIntent().getBundleExtra("bundle");

		layout_query = findViewById(R.id.layout_bottom_query);
		mQueryBarHelper = new QueryBarHelper(this, layout_query, null);
		((android.widget.EditText) findViewById(R.id.et_query)).addTextChangedListener(new android.text.TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// as on the topic page: a whole-text change (a lookup's setText) only folds the list
				if (start != 0) mQueryBarHelper.afterTextChanged(s.toString());
				else mQueryBarHelper.collapseRecommendList();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(android.text.Editable s) {
			}
		});

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_pubdate = (TextView) findViewById(R.id.tv_pubdate);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_catalog = (TextView) findViewById(R.id.tv_catalog);
		img_digg = (ImageView) findViewById(R.id.img_digg);
		layout_share = findViewById(R.id.layout_share);

		layout_voice = findViewById(R.id.layout_voice);
		img_speaker = (ImageView) findViewById(R.id.img_speaker);
		img_speaker.setOnClickListener(this);

		bundle_share = new Bundle();

		// The share and voice areas stay hidden until handMsg has an article to show.
		layout_share.setVisibility(View.GONE);
		layout_voice.setVisibility(View.GONE);

		// The id comes from the "bundle" extra when present, which is how VOAList sends it;
		// otherwise it comes from a plain "id" extra.
		if (bundle == null) {
			String id = getIntent().getStringExtra("id");
			addTask(id);
		} else {
			String id = bundle.getString("id");
			addTask(id);
		}

		
	}

	protected void addTask(String id) {
		String url=Urls.getDiggExpandURL(id);
		// The cache is keyed by the request URL. An empty string counts as a miss and queues a
		// network task with a progress dialog. A hit is parsed at once through handMsg, with no
		// dialog.
		String cache=CacheManager.getInstance(context).get(url);
		if(cache.equals(""))
		{
			Task task = new Task(this, Urls.getDiggExpandURL(id),
					"expand", Task.TYPE_GET_STRING_CACHE, MyDialog.getInstance().getDialog(context));
			MyHandler.putTask(task);
		}else
		{
			handMsg(cache,"expand","");
			layout_share.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "&#160;" is removed, "&#39;" becomes an apostrophe and "&#34;" becomes two apostrophes, so
	 * "it&#39;s" reads "it's".
	 */
	private String replaceHtmlCode(String orgString) {
		orgString = orgString.replaceAll("&#160;", "");
		orgString = orgString.replaceAll("&#39;", "'");
		orgString = orgString.replaceAll("&#34;", "''");
		return orgString;
	}

	protected void showImageByAsyncTask(String urlString) {

		ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {

			@Override
			public void complete(String imageurl) {

				// The callback receives a local file path; an empty path leaves the image
				// unchanged.
				if (imageurl.length() > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inJustDecodeBounds reads only the image size, without decoding pixels. A
					// zero width or height means the file did not decode, and the image is
					// skipped.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imageurl, options);
					int width = options.outWidth;
					int height = options.outHeight;

					if (width != 0 && height != 0) {
						// The image fills the screen width less 20dp and keeps its aspect ratio.
						// On a 1080px screen where 20dp is 60px, a 600x400 image becomes 1020x680.
						// The 10dp margins on each side add up to the 20dp taken off.
						int imageWidth = Utils.getScreenWidth(context)
								- new Utils(context).dip2px(20);
						int imageHeight = imageWidth * height / width;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth,
								imageHeight);
						lp.leftMargin = new Utils(context).dip2px(10);
						lp.rightMargin = new Utils(context).dip2px(10);
						img_digg.setLayoutParams(lp);
						img_digg.setImageURI(Uri.fromFile(new File(imageurl)));
					}

				}
			}
		};
		new ImageDownloadTask().execute(callback, urlString);
	}

	@Override
	public void handMsg(Object... objs) {
		String result = objs[0].toString();
		
		// Parsing is lenient, so loosely formed JSON is still read. Anything that is not an object
		// with "descs" is ignored and leaves the screen unchanged.
		JsonReader jsonReader = new JsonReader(new StringReader(result));
		jsonReader.setLenient(true);
		JsonElement element = new JsonParser().parse(jsonReader);

		if (element.isJsonObject()&&element.getAsJsonObject().has("descs")) {

			JsonObject object = element.getAsJsonObject();
			layout_share.setVisibility(View.VISIBLE);
			// The displayed text has HTML codes replaced, while the share bundle keeps the raw
			// "descs".
			mSpanableHandler.setSpanable(tv_content,
					replaceHtmlCode(object.get("descs").getAsString()));

			bundle_share.putString("content", object.get("descs").getAsString());
			bundle_share.putString("id", object.get("id").getAsString());
			bundle_share.putString("eventtype", "v");
			bundle_share.putString("title", object.get("title").getAsString());
			bundle_share
					.putString("image", object.get("imageurl").getAsString());
			new ShareHandler(layout_share, bundle_share, context);

			tv_title.setText(object.get("title").getAsString());
			tv_catalog.setText(object.get("catalog").getAsString());
			// pubdate holds milliseconds stored as a string, which is parsed to a long for
			// formatting.
			tv_pubdate.setText(Utils.getDateTimeFromLong(Long.parseLong(object
					.get("pubdate").getAsString())));
			showImageByAsyncTask(object.get("imageurl").getAsString());
			
			
			// Voice is offered only when extras is an object with a non-empty sound address and a
			// size above 500. A size of 400, for example, keeps the voice area hidden.
			if (object.has("extras")&&object.get("extras").isJsonObject()) {
			
				String soundURL = object.get("extras").getAsJsonObject().get("sound")
						.getAsString();
				int size=object.get("extras").getAsJsonObject().get("size").getAsInt();
				
				if (!soundURL.equals("")&&size>500) {
					
					// The tag carries the sound address to onClick, which reads it back.
					img_speaker.setTag(soundURL);					
					layout_voice.setVisibility(View.VISIBLE);
				}
			}
			
		}
	}

	@Override
	public void voiceload(String url) {

	}

	@Override
	public void queryWord(String[] match_word) {

		// Matches found in the body text go to the query bar for display.
		mQueryBarHelper.showMatchWord(match_word);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_speaker:
			// the article's audio is fetched into the voice cache (task type 10), then played
			MyHandler.putTask(new Task(new InterfaceHandler() {
				public void handMsg(Object... objs) {
					if (objs[0].toString().length() > 0) VoicePlayer.getInstance().play(objs[0].toString());
				}
			}, view.getTag().toString(), null, Task.TYPE_GET_VOICE_FILE, null));
			break;
		default:
			break;
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();

	}


	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paused here and resumed in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
