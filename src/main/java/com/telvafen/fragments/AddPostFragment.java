/*
 * Screen for composing a post from a required title plus optional text, one image (gallery pick or
 * camera shot) and one voice recording. Each attachment writes its own key into the shared params
 * map, and deleting it removes the key again; addQuestion then adds the title and ids and queues a
 * multipart Task whose reply comes back through handMsg. Image requests are started on the host
 * activity, and results come back through activityResultBack, which onCreate registers by casting
 * the host to ChildFragmentActivity. That cast means the fragment only works inside that activity,
 * and onAttach must set mActivity before any picture request is made.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Question;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.example.push_listener.OnTouchListenerAlpha;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.VoiceMessageMakerHandler;
import com.main.utils.Constant;
import com.main.utils.ImageUtils;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostFragment extends Fragment implements View.OnClickListener, InterfaceHandler, ChildFragmentActivity.ActivityResultCallback{

	
	ImageButton btn_paizhao, btn_picture, ibtn_next, btn_voice;
	EditText et_text;
	
	View layout_image, layout_voice, layout_recording;
	ImageView image_content, img_player;
	TextView tv_delete_image, tv_delete_voice, tv_voice, tv_recording_status;
	ProgressBar pbar;
	
	
	RecordUtil recordUtil;
	MyApplication application;
	File file_takepicture;
	Context context;
	
	Activity mActivity;
	
	Question question;
	
	LinearLayout layout_holder;
	/**
	 * Holds every field that will be uploaded and outlives individual submit attempts, so
	 * attachments added before a failed submit are sent again on the next one.
	 */
	HashMap<String, Object> params = new HashMap<String, Object>();
	
	
	Button btn_ok, btn_back;
	
	//Handler
	VoiceMessageHandler mVoiceMessageHandler;
	VoiceMessageMakerHandler mVoiceMessageMakerHandler;
	
	EditText et_title, et_add;
	
	View layout_title, layout_btns;
	
	
	/**
	 * Mirrors playback state on the voice chip: LOADING shows the spinner in place of the player
	 * icon, PLAYING swaps back and starts the icon animation, and PLAYING_COMPLETED hides the
	 * spinner and stops the animation.
	 */
	VoiceMessageHandler.VoiceMessageListener voiceMessageListener = new VoiceMessageHandler.VoiceMessageListener() {
		
		@Override
		public void voiceMessageStatusChange(int position, int state) {
			
			if(state == VoiceMessagStatus.LOADING){
				pbar.setVisibility(View.VISIBLE);
				img_player.setVisibility(View.GONE);
			}
			if(state == VoiceMessagStatus.PLAYING){
				pbar.setVisibility(View.GONE);
				img_player.setVisibility(View.VISIBLE);
				mVoiceMessageHandler.playAnimation(img_player);
			}
			if(state == VoiceMessagStatus.PLAYING_COMPLETED){
				pbar.setVisibility(View.GONE);
				mVoiceMessageHandler.stopAnimation();
			}
		}
	};
	
	/**
	 * Both outcomes restore the button row that onClick hid before recording; only a sent
	 * recording with non-null data becomes an attachment.
	 */
	VoiceMessageMakerHandler.VoiceMessageMakerListener makerListener = new VoiceMessageMakerHandler.VoiceMessageMakerListener() {
		
		@Override
		public void StateChanged(int state, Object data) {
			if(state == VoiceMessageMakerHandler.SEND_RECORD){
				mVoiceMessageMakerHandler.showLayout(layout_btns);
				if(data != null){
					stopVoiceRecord((JsonObject) data);
				}
			}else if(state == VoiceMessageMakerHandler.CANCEL_RECORD){
				mVoiceMessageMakerHandler.showLayout(layout_btns);
			}
		}
	};
	
	
	protected void takePicture(){
		// Kept in a field because the camera reports nothing back about the output;
		// activityResultBack with code 2 reads this file. The timestamp in the name keeps each
		// shot separate.
		file_takepicture = new File(Constant.IMAGE_CACHE_FOLDER+System.currentTimeMillis()+".jpg_");
        Intent in = new Intent("android.media.action.IMAGE_CAPTURE");
        in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_takepicture));  
        // Request code 2 is what activityResultBack uses to treat the result as a camera capture.
        mActivity.startActivityForResult(in, 2);
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this.getActivity();
		recordUtil = new RecordUtil(context);
		application = (MyApplication) getActivity().getApplication();
		
		((ChildFragmentActivity) this.getActivity()).addActivityResultCallback(this);
		
		mVoiceMessageHandler = new VoiceMessageHandler(context, voiceMessageListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_publish, null);
		
		initView(view);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Saved here because onAttach runs before onCreate, and every startActivityForResult call
		// goes through this reference.
		mActivity = activity;
	}
	
	protected void initView(View view) {
		
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setVisibility(View.VISIBLE);
		btn_ok.setText(getString(R.string.fabu));
		btn_ok.setOnClickListener(this);
		
		et_text = (EditText) view.findViewById(R.id.et_content);
		
		btn_paizhao = (ImageButton) view.findViewById(R.id.btn_paizhao);
		btn_paizhao.setOnClickListener(this);
		btn_paizhao.setOnTouchListener(new OnTouchListenerAlpha());
		layout_holder = (LinearLayout) view.findViewById(R.id.layout_desc);
		
		et_title = (EditText) view.findViewById(R.id.et_name);
		layout_title = view.findViewById(R.id.layout_title);
		layout_btns = view.findViewById(R.id.layout_btns);
		
		btn_back.setText(getString(R.string.fabutiezi));
		btn_back.setOnClickListener(this);
		
		btn_voice = (ImageButton) view.findViewById(R.id.btn_voice);
		btn_picture = (ImageButton) view.findViewById(R.id.btn_picture);
		
		btn_picture.setOnTouchListener(new OnTouchListenerAlpha());
		
		btn_voice.setOnClickListener(this);
		btn_voice.setOnTouchListener(new OnTouchListenerAlpha());
		btn_picture.setOnClickListener(this);
		
		layout_voice = view.findViewById(R.id.layout_voice);
		layout_image = view.findViewById(R.id.layout_image);
		
		image_content = (ImageView) view.findViewById(R.id.img_content);
		tv_delete_image = (TextView) view.findViewById(R.id.tv_delete_image);
		tv_delete_image.setOnClickListener(this);
		
		tv_delete_voice = (TextView) view.findViewById(R.id.tv_delete_voice);
		tv_delete_voice.setOnClickListener(this);
		
		tv_voice = (TextView) view.findViewById(R.id.tv_voice);
		img_player = (ImageView) view.findViewById(R.id.img_player);
		pbar = (ProgressBar) view.findViewById(R.id.pbar);
		
		tv_recording_status = (TextView) view.findViewById(R.id.tv_recording_status);
		tv_voice.setOnClickListener(this);
		
		layout_recording = view.findViewById(R.id.layout_recording);
		// Created only once the view exists, so the recorder callbacks and the btn_voice click
		// depend on onCreateView having run.
		mVoiceMessageMakerHandler = new VoiceMessageMakerHandler(context, layout_recording, makerListener, recordUtil);
		
	}
	
	
	
	protected void addQuestion(){
		// With an empty title the method only shows a toast, so nothing is added to params and
		// nothing is sent.
		if(et_title.length() == 0){
			Toast.makeText(context, getString(R.string.wanshanziliao), Toast.LENGTH_SHORT).show();
			return;
		}
		
		params.put("mid", InitHelper.getInstance().getMid());
		params.put("title", et_title.getText().toString());
		// Requires the fragment to have been created with an arguments bundle; without one this
		// call throws a NullPointerException.
		params.put("quanid", this.getArguments().getString("quanid"));
		params.put("topicid", InitHelper.getInstance().getTopicid());
		
		// The text key is only written when the field is non-empty, so an empty body is not
		// uploaded.
		if(et_text.getText().length() > 0){
			params.put("text", et_text.getText().toString().replace("\n", "\n"));
		}
		
		// The Task gets this fragment as its InterfaceHandler, together with a progress dialog,
		// and MyHandler queues it; the server reply is parsed in handMsg.
		Task task = new Task(this, Urls.postNewPost(), params, Task.TYPE_MULTIPART_DATA_PARAMS, MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	
	protected void stopVoiceRecord(JsonObject json){
		// voice_duration is in milliseconds and integer division drops the rest, so 2500 ms gives
		// 2 and is shown as "2'"; anything under 1000 ms gives 0, which is displayed as "1'" so
		// the label never reads zero.
		int time = json.get("voice_duration").getAsInt()/1000;
		layout_voice.setVisibility(View.VISIBLE);
		// The tag keeps the recording's location, which deleteVoice later uses as the file to
		// remove.
		tv_voice.setTag(recordUtil.getVoiceURL());
		tv_voice.setText(time==0?1+"'":time+"'");
		
		// The stored voice value is also what a tap on tv_voice passes to the player.
		params.put("voice", json.get("voice").getAsString());
		params.put("voice_duration", json.get("voice_duration").getAsInt());
		tv_recording_status.setVisibility(View.GONE);
		mVoiceMessageMakerHandler.showLayout(layout_btns);
	}
	
	
	
	protected void addImage(){
		startAddImage();
	}
	
	protected void startAddImage(){
		Intent i = new Intent(Intent.ACTION_PICK, null);

		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		"image/*");
		// Request code 1 makes activityResultBack pass the returned intent to the URI-based
		// setPictureToView.
		mActivity.startActivityForResult(i, 1);
	}
	
	
	/**
	 * Asks the system crop activity for a square 200 by 200 result returned inline under request
	 * code 3; a null intent starts nothing.
	 */
	protected  void startPhotoZoom(Intent data) {  

	        Intent intent = new Intent("com.android.camera.action.CROP");  
	        if(data != null){
	        intent.setDataAndType(data.getData(), "image/*");  
	        // 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪  
	        intent.putExtra("crop", "true");  
	        // aspectX aspectY 是宽高的比例  
	        intent.putExtra("aspectX", 1);  
	        intent.putExtra("aspectY", 1);  
	        // outputX,outputY 是剪裁图片的宽高  
	        intent.putExtra("outputX", 200);  
	        intent.putExtra("outputY", 200);  
	        intent.putExtra("return-data", true);  
	        
	        mActivity.startActivityForResult(intent, 3);  
	        }
	    } 
	
	
	protected void setPictureToView(Intent picdata, ImageView imageView){
		// A null intent, for example a cancelled pick, leaves the form unchanged.
		if(picdata != null){
			Uri selectedImage = picdata.getData();
			
			String filepath = ImageUtils.uri2Path(selectedImage, mActivity);
			 
			// The picked image is measured, a target size is derived from its width and height,
			// and a resized copy is written; the view is then sized from the copy's own measured
			// dimensions, not from the target.
			int[] args = ImageUtils.getImageWidthHeight(filepath);
			int[] dstArgs= ImageUtils.getHeightByWith(args[0], args[1]);
			
			
			String scaledFilePath = new ImageUtils().saveImageToDefineSize(dstArgs[0], dstArgs[1], new File(filepath));
			
			int[] wh = ImageUtils.getImageWidthHeight(scaledFilePath);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh[0], wh[1]);
			lp.topMargin = new Utils().dip2px(10.0F, getActivity());
			image_content.setLayoutParams(lp);
			image_content.setImageURI(Uri.fromFile(new File(scaledFilePath)));
			// The tag holds the scaled copy's path so deleteImage can remove exactly that file;
			// the same path is uploaded under "image".
			image_content.setTag(scaledFilePath);
			layout_image.setVisibility(View.VISIBLE);
			
			params.put("image", scaledFilePath);
		}
		
	}
	
	protected void setPictureToView(File file){
		// A cancelled capture leaves the file missing or empty, and File.length returns 0 in both
		// cases, so the check skips it.
		if(file != null && file.length() > 0){
			image_content.setVisibility(View.VISIBLE);
			String filepath = file.getAbsolutePath();
			
			int[] args = ImageUtils.getImageWidthHeight(filepath);
			int[] dstArgs= ImageUtils.getHeightByWith(args[0], args[1]);
			
			
			String scaledFilePath = new ImageUtils().saveImageToDefineSize(dstArgs[0], dstArgs[1], file);
			
			int[] wh = ImageUtils.getImageWidthHeight(scaledFilePath);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh[0], wh[1]);
			lp.topMargin = new Utils().dip2px(10.0F, getActivity());
			image_content.setLayoutParams(lp);
			image_content.setImageURI(Uri.fromFile(new File(scaledFilePath)));
			image_content.setTag(scaledFilePath);
			layout_image.setVisibility(View.VISIBLE);
			
			params.put("image", scaledFilePath);
			
		}
	}
	
	
	@Override
	public void onClick(View arg0) {
		
		// Each case routes by the clicked view's id; the delete and play cases read tags and
		// params that only exist once the matching attachment has been added.
		switch (arg0.getId()) {
		case R.id.btn_ok:
			addQuestion();
			break;
		case R.id.tv_voice:
			mVoiceMessageHandler.loadingVoice(params.get("voice").toString(), 0);
			break;
		case R.id.btn_back:
			this.getActivity().onBackPressed();
			break;
		case R.id.ibtn_next:
			addQuestion();
			break;
		case R.id.tv_delete_image:
			deleteImage(image_content.getTag().toString());
			break;
		case R.id.tv_delete_voice:
			deleteVoice(tv_voice.getTag().toString());
			break;
		case R.id.btn_paizhao:
			takePicture();
			break;

		case R.id.btn_picture:
			addImage();
			break;
		case R.id.btn_voice:
			// The button row is hidden for the duration of the recording and comes back through
			// makerListener on send or cancel.
			mVoiceMessageMakerHandler.hiddenLayout(layout_btns);
			mVoiceMessageMakerHandler.startRecord();
			break;
		}
	}
	
	protected void deleteImage(String filepath){
		layout_image.setVisibility(View.GONE);
		// Removing the key keeps a deleted image out of the next submit; the scaled copy on disk
		// is deleted as well.
		params.remove("image");
		
		File file = new File(filepath);
		if(file !=null && file.exists()){
			file.delete();
		}
	}
	
	protected void deleteVoice(String filepath){
		// Playback is stopped first so the chip's animation and player are not left running on a
		// file that is about to be deleted.
		mVoiceMessageHandler.stopPlay();
		layout_voice.setVisibility(View.GONE);
		params.remove("voice");
		params.remove("voice_duration");
		
		File file = new File(filepath);
		if(file !=null && file.exists()){
			file.delete();
		}
	}


	@Override
	public void handMsg(Object... objs) {
		
		// A null reply ends the method without any message to the user.
		if(objs[0] == null){
			return;
		}
		
		
		try {
			JSONObject json = new JSONObject(objs[0].toString());
			// Only a string code of "200" counts as success; any other code is silently ignored,
			// and a missing code throws a JSONException that is caught below.
			if(json.getString("code").equals("200")){
				
				// The reply can arrive after the user has left the screen, when there is no
				// activity left to show the toast or go back.
				if(this.getActivity() == null){
					return;
				}
				
				Toast.makeText(this.getActivity(), "帖子发布成功！", Toast.LENGTH_SHORT).show();
				getActivity().onBackPressed();
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void activityResultBack(int req, int resultcode, Intent intent) {
		
		// Code 1 is a gallery pick carried in the intent, and code 2 is a camera shot written to
		// file_takepicture; any other code is ignored.
		if(req == 1){
			setPictureToView(intent, null);
		}else if(req ==2){
			setPictureToView(file_takepicture);
		}
	}
}
