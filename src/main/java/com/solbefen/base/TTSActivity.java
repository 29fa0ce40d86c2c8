/*
 * Base activity that prepares Android TextToSpeech for its subclasses. On resume, once per
 * instance and only when a stored flag is "1", it starts the engine's voice-data check.
 * onActivityResult creates the engine if the check passes and shares it through InitHelper. It
 * also updates the optional label and button set by initView, or opens the data installer if data
 * is missing. onPause stops speech, and onDestroy shuts down both this engine and the shared one.
 */
package com.solbefen.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;

import java.util.Locale;

/**
 * 专门用于TTS文字转语音的基类
 */
public class TTSActivity extends Activity{
	private static final String TAG = TTSActivity.class.getSimpleName();
	/**
	 * Links the check started in checkIsInstalled to its result in onActivityResult.
	 */
	private static final int REQ_TTS_STATUS_CHECK = 0; 
	private TextToSpeech mTextToSpeech;
	private TextView tv;
	private Button btn;
	private boolean isTTSInit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Call before the check result arrives for the labels to update. btn is used whenever tv is
	 * non-null, so both must be set.
	 */
	public void initView(TextView _tv,Button _btn){
		tv=_tv;
		btn=_btn;
	}
	public void showInitStatus(){
		
	}
	/**
	 * 检查TTS文字转语音是否安装
	 */
	public void checkIsInstalled(){
		// If no activity handles the check action, the exception is swallowed and no result ever
		// arrives.
		try{
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
		
		}catch(Exception e){
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQ_TTS_STATUS_CHECK)
		{
		switch(resultCode)
		{
		case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
		//使用onInitListener初始化TTS引擎
		if(mTextToSpeech == null)
		{
		// Created only once per activity. Engine start-up is asynchronous, and
		// onInitListener.onInit reports when it is done.
		mTextToSpeech = new TextToSpeech(this, onInitListener);
		if(mTextToSpeech!=null){
			// A rate of 0.8 speaks slower than the normal 1.0.
			mTextToSpeech.setSpeechRate(Float.parseFloat("0.8"));
			// Shares the engine, so other screens can speak through InitHelper.getTts.
			InitHelper.getInstance(getApplicationContext()).setTts(mTextToSpeech);
					Log.v(TAG, "TTS Engine is installed!");
					// Stores "1" under CHECK_TTS_INSTALLED, the flag onResume reads to decide
					// whether to run the check.
					InitHelper.getInstance(this).put(InitHelper.CHECK_TTS_INSTALLED, "1");
					if(tv!=null){
						tv.setText("TTS文字转语音安装成功！");
						btn.setText("语音朗读设置成功");
					}
					
		}
		}
		break;
		case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
		case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
		case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
		//需要的语音数据已损坏或缺失或缺少音量,需要重新下载安装
		Log.v(TAG, "Need language stuff:"+resultCode);
		// Opens the system installer for missing or damaged voice data, and swallows the failure
		// if no app handles it.
		try{
		Intent dataIntent = new Intent();
		dataIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		startActivity(dataIntent);
		}catch(Exception e){
			
		}
		if(tv!=null){
			tv.setText("Text-to-speech is installed failed！");
			btn.setText(getString(R.string.chushihuashibai));
		}
		
		break;
		case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
		Log.v(TAG, "check is failed");
		break;
		default:
		//其他错误
		Log.v(TAG, "Got a failure. TTS apparently not available");
		break;
		}
		}
		}

		TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS){
			// US English is requested, and a missing or unsupported language is only logged.
			int result = mTextToSpeech.setLanguage(Locale.US);
				if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED)
				{
				//TTS引擎没有需要的支持文字转语音的语种的语音资源或是不支持的语种,以美式英语为例
				Log.v(TAG, "Language is not available");
				}else{
				Log.v(TAG, "tts speak");
				}
			}
		}
	};

	public void speak(String text){
		// Null text, empty text or no engine makes this a no-op. QUEUE_ADD appends to speech
		// already queued instead of interrupting it.
		if(text != null && text.length() > 0 && mTextToSpeech != null){
				mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
				}
	}


	@Override
	protected void onDestroy()
	{
	if(mTextToSpeech != null){
	mTextToSpeech.shutdown();
	}
	// Also releases the engine shared through InitHelper, so other screens lose it once this
	// activity is destroyed.
	if(InitHelper.getInstance(this).getTts(this)!=null){
		InitHelper.getInstance(this).destroyTTS();
	}
	super.onDestroy();
	}
	@Override
	protected void onPause(){
		// Stops any speech in progress when the activity leaves the foreground, but keeps the
		// engine alive.
		if(mTextToSpeech!=null){
			mTextToSpeech.stop();
		}
		super.onPause();
	}
	@Override
	protected void onResume(){
		// The check runs at most once per activity instance, and only when key "14" is "1".
		// get(InitHelper.CHECK_TTS_INSTALLED) must not return null.
		if(isTTSInit==false) {
			if(InitHelper.getInstance(getApplicationContext()).get(InitHelper.CHECK_TTS_INSTALLED).equals("1")){
				checkIsInstalled();
				isTTSInit=true;
			}
		}
		super.onResume();
	}
	/**
	 * Takes a View so it can act as a click handler that closes the screen.
	 */
	public void onFinish(View view){
		finish();
	}
	
}
