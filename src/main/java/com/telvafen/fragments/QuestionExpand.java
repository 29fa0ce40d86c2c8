/*
 * Shows one question's detail: the title, an HTML body in a WebView, a poster image and a share
 * panel. onCreate reads the qid and title extras and builds the views, then addTask fetches the
 * detail. It uses a cached copy keyed by the request URL when one exists and otherwise queues a
 * network task. Both paths end in handMsg, which parses the question and lets setValue fill the
 * views. The poster comes from a local file named by the MD5 of its URL, or is downloaded; either
 * way setImageByFilepath sizes it to the screen width.
 */
package com.telvafen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mmode.Question;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.myclass.TouchImageView;
import com.telvafen.main.R;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.ShareHandler;
import com.main.utils.Constant;
import com.main.utils.ImageDownloadTask;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.File;

public class QuestionExpand extends BaseActivity implements View.OnClickListener,
		InterfaceHandler {

	Context context;
	Button ibtn_back;
	WebView web_content;
	TextView tv_name;
	ImageButton ibtn_next;
	Question question;
	String qid,title;
	ImageView img_poster;
	Dialog dialog_poster;
	View layout_share;
	ShareHandler shareHandler;

	/**
	 * Runs when a background poster download ends; an empty path means nothing was saved, so the
	 * view is left as it is.
	 */
	ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {
		
		@Override
		public void complete(String imageurl) {
			if(!imageurl.equals("")){
				setImageByFilepath(imageurl);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_postdetail);
		context = this;
		// QuestionActivity's item click puts both extras, and the title appears on the back button
		// before any data loads.
		qid = getIntent().getStringExtra("qid");
		title = getIntent().getStringExtra("title");
		findView();
		addTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	void findView(){
		tv_name = (TextView) findViewById(R.id.tv_name);
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next =  (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_action_share);
		ibtn_next.setOnClickListener(this);
		// The share button stays hidden; sharing goes through layout_share once setValue has built
		// its handler.
		ibtn_next.setVisibility(View.GONE);
		web_content = (WebView) findViewById(R.id.webview);
		web_content.getSettings().setDefaultFontSize(15);
		img_poster = (ImageView) findViewById(R.id.img_poster);
		ibtn_back.setText(title);
		img_poster.setOnClickListener(this);
		layout_share = findViewById(R.id.layout_share);
	}
	
	@Override
	public void handMsg(Object... objs) {
		String result = objs[0].toString();
		objs[1].toString();
		// A null parse result makes setValue hide the share panel instead of filling the views.
		question = JsonUtils.string2Question(result);
		setValue();
	}

	protected void addTask() {
		String url = Urls.getQuestionDetail(qid, InitHelper.getInstance().getMid());
		InfoPrinter.printLog(url);
		CacheManager cacheManager = CacheManager.getInstance(context);
		// The request URL itself is the cache key, so each cached entry is tied to one question
		// and one mid. A hit is handled at once, without a dialog.
		if (!cacheManager.get(url).equals("")) {
			handMsg(cacheManager.get(url),
					"getquestiondetail", "");
		} else {
			// 非缓存
			Task task = new Task(
					this,
					Urls.getQuestionDetail(qid, InitHelper
							.getInstance().getMid()),"getquestiondetail",1,
							MyDialog.getInstance().getDialog(context) );
			MyHandler.putTask(task);
		}
	}
	
	protected void setValue(){
		if(question!=null){
			layout_share.setVisibility(View.VISIBLE);
			// The body is wrapped in a grey font tag with 170% line height, so the server content
			// is inserted as raw HTML.
			String content = "<body><font color='#666666' style='line-height:170%'>"+question.getContent()+"</font></body>";
			tv_name.setText(question.getTitle());
			// SINGLE_COLUMN fits the content to the WebView width.
			web_content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			web_content.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
			// The file name is the MD5 of the image URL, so each poster URL maps to exactly one
			// cache file.
			File file = new File(Constant.IMAGE_CACHE_FOLDER+MD5Util.getMD5String(question.getImage()));
			if(file.exists()){
				setImageByFilepath(file.getAbsolutePath());
			}else {
				new ImageDownloadTask().execute(callback,question.getImage());	
			}
			// Image, content, id, title and the event type "q" reach the share handler through
			// this bundle.
			Bundle bundle = new Bundle();
			bundle.putString("image", question.getImage());
			bundle.putString("content", question.getContent());
			bundle.putString("id", question.getQid());
			bundle.putString("eventtype", "q");
			bundle.putString("title", question.getTitle());
			shareHandler = new ShareHandler(layout_share, bundle, context);
		}else {
			layout_share.setVisibility(View.GONE);
		}
	}

	protected void showBigPoster(String smallImagePath) {
		// Each call builds a fresh full-screen dialog once the image path is ready, and tapping
		// the zoomable image dismisses it.
		new ImageDownloadTask().execute(new ImageDownloadTask.onPostExcuteCallback() {
			
			@Override
			public void complete(String imageurl) {
				if(!imageurl.equals("")){
					dialog_poster = new Dialog(context,R.style.style_black_dialog);
					View view = LayoutInflater.from(context).inflate(R.layout.dialog_showbigimage, null);
					dialog_poster.setContentView(view);
					WindowManager.LayoutParams lp = dialog_poster.getWindow().getAttributes();
					// MATCH_PARENT for width and height makes the dialog cover the screen once
					// setAttributes applies these params below.
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					TouchImageView touchImageView = (TouchImageView)view.findViewById(R.id.img_showbigimage);				
					touchImageView.setImageURI(Uri.fromFile(new File(imageurl)));
					touchImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog_poster.dismiss();
						}
					});
					dialog_poster.getWindow().setAttributes(lp);
					dialog_poster.show();
				}
			}
		}, smallImagePath);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.img_showbigimage){
			dialog_poster.dismiss();
		}else if (v.getId() == R.id.img_poster) {
			showBigPoster(question.getImage());
		}
	}
	
	void setImageByFilepath(String imagepath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill in only the image size, without allocating a
		// bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagepath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		
		// The available width is the screen width minus 20dp, which matches the two 10dp margins
		// set below.
		int screenwidth = Utils.getScreenWidth(context) - new Utils(context).dip2px(20.0f);
		int width_show = screenwidth;
		// Height keeps the aspect ratio. On a 1080px screen at 3x density the width is
		// 1080-60=1020, so an 800x600 image is shown at 1020x765.
		int height_show = (int) (screenwidth * height) / width;
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width_show, height_show);
		layoutParams.leftMargin= new Utils(context).dip2px(10.0f);
		layoutParams.rightMargin= new Utils(context).dip2px(10.0f);
		img_poster.setLayoutParams(layoutParams);
		// The view loads the full file from its URI; only the bounds were decoded above.
		img_poster.setImageURI(Uri.fromFile(new File(imagepath)));	
	}

}
