/*
 * Shows one Digg entry in full: title, catalog, publish time, body text, a scaled image and a
 * share bar. It opens either from DgList with a "bundle" extra or with only an "id" extra. In both
 * cases addTask looks up the entry's JSON in CacheManager by URL. It then either replays that JSON
 * into handMsg at once or queues a Task whose reply reaches handMsg later. handMsg fills the views
 * and share data, then starts the image download.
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

import com.solbefen.base.TTSActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.QueryBarHelper;
import com.solbefen.handler.ShareHandler;
import com.solbefen.handler.SpanableHandler;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.ContentAdapter;
import com.example.sql.DictSearchHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.main.utils.ImageDownloadTask;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.File;
import java.io.StringReader;

public class VaExpandActivity extends TTSActivity implements InterfaceHandler,
		ContentAdapter.ContentAdapterListener {
	Context context;
	private TextView tv_title;
	private TextView tv_pubdate;
	private TextView tv_content;
	private TextView tv_tag;
	private ImageView img_digg;
	/**
	 * Null when the activity was opened without the "bundle" extra; onKeyDown uses this to decide
	 * whether back returns to MainActivity.
	 */
	Bundle bundle;
	View layout_share;
	/**
	 * Collects the fields passed to ShareHandler; it is filled only once a reply with "descs"
	 * arrives.
	 */
	Bundle bundle_share;
	QueryBarHelper mQueryBarHelper;
	View layout_query;
	SpanableHandler mSpanableHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.diggexpand);
		this.context = this;
		initView();
	}

	void initView() {

		mSpanableHandler = new SpanableHandler(VaExpandActivity.this,
				new DictSearchHelper(getApplicationContext()));
		bundle = getIntent().getBundleExtra("bundle");
		layout_query = findViewById(R.id.layout_bottom_query);
		mQueryBarHelper = new QueryBarHelper(VaExpandActivity.this,
				layout_query,null);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_pubdate = (TextView) findViewById(R.id.tv_pubdate);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_tag = (TextView) findViewById(R.id.tv_catalog);
		img_digg = (ImageView) findViewById(R.id.img_digg);
		layout_share = findViewById(R.id.layout_share);
		bundle_share=new Bundle();
		// The share bar stays hidden until handMsg has share data to give it.
		layout_share.setVisibility(View.GONE);
		

		if (bundle==null) {
			// Without a bundle, the id comes from a plain string extra.
			String id = getIntent().getStringExtra("id");
			addTask(id);

		} else {
			String title = bundle.getString("title");
			String imageurl = bundle.getString("imageurl");
			String pubdate = bundle.getString("pubdate");
			String catalog = bundle.getString("catalog");
			String content = bundle.getString("content");
			content = replaceHtmlCode(content);
			String id = bundle.getString("id");

			// The values read from the bundle are not shown; the views are filled only from the
			// fetched JSON in handMsg.
			addTask(id);

		}

	}

	void addTask(String id) {
		// 如果从缓存中取出，自动添加分享数据
		String url = Urls.getDiggExpandURL(id);
		String cache = CacheManager.getInstance(context).get(url);
		// An empty string means a cache miss; the task is tagged "expand" and shows a dialog while
		// loading.
		if (cache.equals("")) {
			Task task = new Task(VaExpandActivity.this,
					Urls.getDiggExpandURL(id), "expand",
					Task.TYPE_GET_STRING_CACHE, MyDialog.getInstance().getDialog(context));
			MyHandler.putTask(task);
		} else {
			handMsg(cache, "expand", "");
			// On a cache hit the bar is shown even when the cached JSON lacks "descs", which
			// handMsg alone would not do.
			layout_share.setVisibility(View.VISIBLE);
		}
	}

	private String replaceHtmlCode(String content) {
		// Removes &#160;, turns &#39; into a single quote and &#34; into two single quotes. The
		// patterns hold no regex metacharacters.
		content = content.replaceAll("&#160;", "").replaceAll("&#39;", "\'")
				.replaceAll("&#34;", "\'\'");
		return content;
	}

	void showImageByAsyncTask(String url) {
		ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {

			@Override
			public void complete(String imgpath) {
				if (imgpath.length() > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					//设置此属性可只解析bitmap的信息而不解析bitmap本身
					options.inJustDecodeBounds = true;
					// Reads only the dimensions; if the file cannot be decoded they stay 0 and the
					// view is left unchanged.
					BitmapFactory.decodeFile(imgpath, options);
					int picWidth = options.outWidth;
					int picHeight = options.outHeight;
					if (picWidth != 0 && picHeight != 0) {
						int width = Utils.getScreenWidth(context)
								- new Utils(context).dip2px((float) 20);
						// Keeps the aspect ratio within the screen width minus 20dp: if 20dp is
						// 60px on a 1080px screen, width is 1020, and an 800x600 image gets
						// 1020*600/800 = 765px.
						int height = width * picHeight / picWidth;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						params.leftMargin=new Utils(context).dip2px((float) 10);
						params.rightMargin=new Utils(context).dip2px((float) 10);
						img_digg.setLayoutParams(params);
						img_digg.setImageURI(Uri.fromFile(new File(imgpath)));
					}
				}

			}
		};

		ImageDownloadTask download_task = new ImageDownloadTask();
		download_task.execute(callback, url);
	}

	@Override
	public void handMsg(Object... msg) {
		String rsl = msg[0].toString();
		JsonElement result;
		try {
			// Tries a strict parse of the trimmed text first; on failure it parses the untrimmed
			// text in lenient mode, and an exception from that second parse is not caught.
			result = new JsonParser().parse(rsl.trim());
		} catch (Exception e) {
			JsonReader jsonReader = new JsonReader(new StringReader(rsl));
			jsonReader.setLenient(true);
			result = new JsonParser().parse(jsonReader);
		}
		// A reply that is not an object with "descs" is ignored and the views stay empty.
		if (result.isJsonObject() && result.getAsJsonObject().has("descs")) {
			JsonObject obj = result.getAsJsonObject();
			// 设置share数据
			layout_share.setVisibility(View.VISIBLE);
			// The shown text has HTML codes replaced, but the share content keeps the raw "descs"
			// string.
			mSpanableHandler.setSpanable(tv_content,replaceHtmlCode(obj.get("descs").getAsString()));
			bundle_share.putString("content", obj.get("descs").getAsString());
			bundle_share.putString("id", obj.get("id").getAsString());
			bundle_share.putString("eventtype", "v");
			bundle_share.putString("title", obj.get("title").getAsString());
			bundle_share.putString("image", obj.get("imageurl").getAsString());
			new ShareHandler(layout_share,bundle_share,context);
			tv_title.setText(obj.get("title").getAsString());
			tv_tag.setText(obj.get("catalog").getAsString());
			// pubdate comes as a numeric string and is parsed to a long before formatting; a
			// non-numeric value throws NumberFormatException.
			tv_pubdate.setText(Utils.getDateTimeFromLong(Long.parseLong(obj.get("pubdate").getAsString())));
			showImageByAsyncTask(obj.get("imageurl").getAsString());
			}
	}

	@Override
	public void voiceload(String voicefilepath) {

	}

	@Override
	public void queryWord(String[] word) {
		// Passes the words picked in the text to the bottom query bar.
		mQueryBarHelper.showMatchWord(word);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when opened by id alone, back starts MainActivity and finishes this screen; the key
		// event still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && bundle==null ) {

			Intent intent = new Intent(context,MainActivity.class);
			this.startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
