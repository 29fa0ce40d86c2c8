/*
 * Builds a setup screen on TTSActivity: it hides the next button, labels the back button, gives
 * the content text and go button to the base class through initView, and then asks the base class
 * to check installation. The go button acts on the text it currently shows. The other lifecycle
 * overrides only forward to the base class.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solbefen.base.TTSActivity;
import com.solbefen.handler.ApkDownloadHelper;

public class TTSSetup extends TTSActivity implements View.OnClickListener{

	Context context;

	ImageButton ibtn_next;
	Button ibtn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ttssetup);
		context=this;
		init();
	}
	

	
	void init() {
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setVisibility(View.INVISIBLE);
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_back.setText(context.getString(R.string.ttssettup));
		ibtn_back.setOnClickListener(this);
		
		TextView tv_content = (TextView) findViewById(R.id.tv_content);
		Button btn_go = (Button) findViewById(R.id.btn_go);
		btn_go.setOnClickListener(this);
		// The base class gets these two views before checkIsInstalled runs, so the check always
		// follows the hand-over.
		this.initView(tv_content, btn_go);
		checkIsInstalled();
	}

	@Override
	public void initView(TextView _tv,Button _btn) {
		super.initView(_tv, _btn);
		
	}
	
	@Override
	public void checkIsInstalled() {
		super.checkIsInstalled();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void speak(String text) {
		super.speak(text);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	public void showLiabaryDialog() {
		
	}
	
	void downloadLibarary() {
		// The file is saved as tts.apk. Its address comes from the app.tts.apk system property, or
		// from the built-in default when that property is unset.
		ApkDownloadHelper downloadHelper=new ApkDownloadHelper(context);
		downloadHelper.setFilename("tts.apk");
		downloadHelper.startDownloadApk(System.getProperty("app.tts.apk", "https://apk-storage.example/apk/googletts.apk"));
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_go:
			// The label picks the action: "Done" runs the installation check again, the text of
			// R.string.chushihuashibai starts the download, and any other label does nothing.
			if(((Button)view).getText().equals("Done")){
				this.checkIsInstalled();
			}
		    else if (((Button)view).getText().equals(getString(R.string.chushihuashibai))) {
		    	this.downloadLibarary();
			}
			break;
		default:
			break;
		}
	}

	
	
	
}
