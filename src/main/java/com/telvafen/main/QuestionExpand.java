/*
 * Shows one question's detail: its title, an HTML body in a WebView, a poster image and a share
 * panel. onCreate reads qid and title from the launching intent, as QuestionActivity.onItemClick
 * passes them. addTask either feeds a cached string for the detail URL straight into handMsg or
 * queues a network task whose result reaches handMsg. handMsg parses the question and setValue
 * fills the views, taking the poster from a file cache named by the MD5 of the image URL or
 * downloading it through the shared callback. Tapping the poster downloads the image and opens it
 * full screen in a dialog.
 */
package com.telvafen.main;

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

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.ShareHandler;
import com.example.mmode.Question;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.myclass.TouchImageView;
import com.main.utils.Constant;
import com.main.utils.ImageDownloadTask;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.File;

public class QuestionExpand extends BaseActivity 
	implements View.OnClickListener,InterfaceHandler{
	Context context;
	Button ibtn_back ;
	ImageButton ibtn_next ;
	TextView tv_name;
	WebView web_content;
	Question question;
	String qid, title;
	ImageView img_poster;
	/**
	 * A new dialog is built on every poster tap.
	 */
	Dialog dialog_poster;
	ShareHandler shareHandler ;
	View layout_share;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qstexpand);
		context = this;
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
		ibtn_back = (Button ) findViewById(R.id.ibtn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_action_share);
		ibtn_next.setOnClickListener(this);
		// The top share button stays hidden; sharing goes through layout_share instead.
		ibtn_next.setVisibility(View.GONE);
		web_content = (WebView) findViewById(R.id.webview);
		web_content.getSettings().setDefaultFontSize(15);
		img_poster = (ImageView) findViewById(R.id.img_poster);
		ibtn_back.setText(title);
		img_poster.setOnClickListener(this);
		layout_share = findViewById(R.id.layout_share);
	}
	void addTask(){
		// The same URL string is the cache key and the request address.
		String url = Urls.getQuestionDetail(qid, InitHelper.getInstance().getMid());
		InfoPrinter.printLog(url);
		CacheManager cacheManager = CacheManager.getInstance(context);
		// A cache hit skips the network entirely, so a cached detail is not refreshed here.
		if(!cacheManager.get(url).equals("")){
			handMsg(cacheManager.get(url),"getquestiondetail","");
		}else{
		Task task = new Task(this, Urls.getQuestionDetail(qid, InitHelper.getInstance().getMid()),
				"getquestiondetail", Task.TYPE_GET_STRING_CACHE, MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
		}
	}
	void setValue(){
		if(question!=null){
			layout_share.setVisibility(View.VISIBLE);
			// Wraps the body in grey text with 170% line height before loading it.
			String content = "<body><font color='#666666' style='line-height:170%'>"+question.getContent()+"</font></body>";
			tv_name.setText(question.getTitle());
			web_content.getSettings()
			.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			web_content.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
			// Poster files are cached under the MD5 of the image URL; an existing file avoids a
			// download.
			File file = new File(Constant.IMAGE_CACHE_FOLDER+ MD5Util.getMD5String(question.getImage()));
			if(file.exists()){
				setImageByFilepath(file.getAbsolutePath());
			}else{
				// The callback gets the local file path, with an empty string meaning no image.
				new ImageDownloadTask().execute(callback,question.getImage());
			}
			Bundle bundle = new Bundle();
			bundle.putString("image", question.getImage());
			bundle.putString("content", question.getContent());
			bundle.putString("id", question.getQid());
			bundle.putString("eventtype", "q");
			bundle.putString("title",question.getTitle());
			// ShareHandler receives the question's image, content, id, title and event type "q".
			shareHandler = new ShareHandler(layout_share,bundle,context);
		}else{
			// A null question, for example from an unparseable result, hides the share panel.
			layout_share.setVisibility(View.GONE);
		}
	}
	
	/** 查看图片大图 */
	void showBigPoster(String imgurl) {
		new ImageDownloadTask().execute(new ImageDownloadTask.onPostExcuteCallback() {
					@Override
					public void complete(String imageurl) {
						// An empty path means the download produced nothing, so no dialog opens.
						if(!imageurl.equals("")){
						dialog_poster = new Dialog(context,
								R.style.style_black_dialog);
						View view = LayoutInflater.from(context).inflate(
								R.layout.dialog_showbigimage, null);
						dialog_poster.setContentView(view);
						WindowManager.LayoutParams lp = dialog_poster
								.getWindow().getAttributes();
						// Makes the dialog fill the screen; the attributes take effect through
						// setAttributes below.
						lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
						TouchImageView img = (TouchImageView) view
								.findViewById(R.id.img_showbigimage);
						img.setImageURI(Uri.fromFile(new File(imageurl)));
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_poster.dismiss();
							}
						});
						dialog_poster.getWindow().setAttributes(lp);
						dialog_poster.show();
						}
						
					}
				}, imgurl);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_showbigimage) {
			dialog_poster.dismiss();
		}else if (v.getId() == R.id.img_poster && question != null) {
			showBigPoster(question.getImage());
		}
	}
	ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {
		
		@Override
		public void complete(String imageurl) {
			if(!imageurl.equals("")){
				setImageByFilepath(imageurl);
			}
			
		}
	};
	@Override
	public void handMsg(Object... obj) {
		String result = obj[0].toString();
		obj[1].toString();
		question = JsonUtils.string2Question(result);
		setValue();
	}
	void setImageByFilepath(String imagepath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode: reads the image size without allocating a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagepath, options);
		int width= options.outWidth;
		int height = options.outHeight;
		int screenwidth = Utils.getScreenWidth(context)-new Utils(context).dip2px(20.0F);
		// Width is the screen minus 20dp and height keeps the aspect ratio: a 1080px screen at 3x
		// density gives 1020px, so an 800x600 image shows at 1020x765.
		int width_show=screenwidth; int height_show=screenwidth*height/width;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width_show, height_show);
		// The two 10dp margins account for the 20dp taken off the width.
		params.leftMargin = new Utils(context).dip2px(10.0F);
		params.rightMargin = new Utils(context).dip2px(10.0F);
		img_poster.setLayoutParams(params);
		img_poster.setImageURI(Uri.fromFile(new File(imagepath)));
	}
	

}
