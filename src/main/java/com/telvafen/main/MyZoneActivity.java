/*
 * Shows a user profile in one of two modes, chosen by whether the launching intent carries a
 * "bundle" extra. With it, another user's Profile is shown read-only, and the bottom button opens
 * SubtopicListActivity with that user. Without it, the current user's own profile is parsed from
 * the JSON string that InitHelper stores, and the top-right button toggles between editing and
 * saving. Edits, a new icon (gallery pick, then crop, then save to storage, then file upload) and
 * a chosen xingzuo index are each written back to InitHelper and sent as a Task queued on
 * MyHandler. Replies come back through handMsg, which tells them apart by comparing its third
 * argument with the MD5 of each request URL.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.ConfirmDialog;
import com.example.myclass.ConfirmDialog.ConfirmDialogListener;
import com.example.myclass.MyDialog;
import com.example.myclass.MyDialog.MyDialogCallback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.ImageDownloadTask;
import com.main.utils.ImageDownloadTask.onPostExcuteCallback;
import com.main.utils.ImageUtils;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener so that a single onClick switch serves every clickable view, and
 * InterfaceHandler so that queued Tasks report their results through handMsg.
 */
public class MyZoneActivity extends BaseActivity implements OnClickListener,
		InterfaceHandler {
	Button ibtn_back;
	ImageButton ibtn_next;
	LinearLayout layout_tag_container;
	ImageView img_icon;
	ImageView img_gender;
	TextView et_gender;
	EditText et_screenname;
	EditText et_introc;
	EditText et_email;
	EditText et_fendou;
	Context context;
	/**
	 * Profile of the visited user, read from the intent bundle; it stays null in own-profile mode,
	 * where btn_edit never gets a click listener.
	 */
	Profile profile;
	InitHelper initHelper;
	Bundle bundle_profile;
	/**
	 * status "wanshan" opens the own profile straight in edit mode; profileString holds the latest
	 * profile JSON written to InitHelper.
	 */
	String profileString = "", status;
	/**
	 * Own profile parsed from InitHelper; null in visitor mode or when the stored string yields no
	 * Profile, which is why saveEditors and handleImageLoad check it.
	 */
	Profile mProfile;
	String title = "";
	Bundle bundle;
	MyApplication application;
	Button btn_edit;
	TextView tv_genghuantupian;
	TextView tv_xingzuo;
	View view_title;
	DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题
		context = this;
		initHelper = InitHelper.getInstance(context);
		application = (MyApplication) getApplication();
		status = getIntent().getStringExtra("status");
		setContentView(R.layout.profile);
		// Runs after setContentView so that every findViewById lookup finds the inflated profile
		// layout.
		initView();
		bundle_profile = getIntent().getBundleExtra("bundle");
		// The presence of this bundle alone decides between visitor mode and own-profile mode.
		if(bundle_profile != null){
			profile = (Profile)bundle_profile.getSerializable("profile");
			setValueForVistor(profile);
		}else{
			if(status != null && status.equals("wanshan"))
			   bundle = getIntent().getExtras();
			initValues();
		}
	}
	
	void initImageDisplayOptions(){
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon_round) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.defaulticon_round) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.defaulticon_round) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(360))) // 设置成圆角图片
		.bitmapConfig(Bitmap.Config.RGB_565).build(); // 构建完成

	}
	
	/**
	 * Makes the shared layout read-only for someone else's profile: it hides the edit button and
	 * email rows, clears hints, and repurposes btn_edit to start a topic conversation with that
	 * user.
	 */
	void setValueForVistor(Profile profile){
		String title = getIntent().getStringExtra("title");
		// A caller-supplied "title" wins; otherwise the back button's text is built from the
		// visited user's screen name.
		if(title != null && !title.isEmpty())
		   ibtn_back.setText(title);
		else
			ibtn_back.setText("和"+profile.getScreen_name()+"的练习记录"); 
		ibtn_back.setOnClickListener(this);
		ibtn_next.setVisibility(View.GONE);
		View layout_email = findViewById(R.id.layout_email);
		layout_email.setVisibility(View.GONE);
		et_screenname.setText(profile.getScreen_name());
		et_screenname.setHint("");
		et_fendou.setText(profile.getFdou());
		et_fendou.setHint("");
		et_introc.setText(profile.getIntroc());
		et_introc.setHint("");
		// Only "m" picks the first string and icon; any other value picks the second. The gender
		// must be non-null, or equals throws.
		if(profile.getUser_gender().equals("m")){
			et_gender.setText(context.getResources()
					.getString(R.string.dashixiong));
			et_gender.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_more_boy, 0, 0, 0);
		}else{
			et_gender.setText(context.getResources()
					.getString(R.string.xiaoshimei));
			et_gender.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_more_girl, 0, 0, 0);
		}
		showProfileImage(profile.getIcon_url());
		btn_edit.setVisibility(View.VISIBLE);
		btn_edit.setText(getString(R.string.xuanzehuatiduihua));
		btn_edit.setOnClickListener(this);
		
		TextView tv_email = (TextView)findViewById(R.id.tv_email);
		tv_email.setVisibility(View.GONE);
		
		// The int index is turned into a string before lookup; for example, xingzuo 3 is passed as
		// "3".
		tv_xingzuo.setText(initHelper.getXingZ(profile.getXingzuo()+""));
	}
	
	void initView() {
		view_title = findViewById(R.id.layout_title);
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_action_edit);
		img_gender = (ImageView) findViewById(R.id.img_gender_profile);
		img_icon = (ImageView) findViewById(R.id.img_icon_profile);
		layout_tag_container = (LinearLayout) findViewById(R.id.layout_tag_container);
		et_gender = (TextView) findViewById(R.id.et_gender_profile);
		et_introc = (EditText) findViewById(R.id.et_introc_profile);
		et_screenname = (EditText) findViewById(R.id.et_nickname_profile);
		et_email = (EditText) findViewById(R.id.et_mail_profile);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		tv_genghuantupian = (TextView) findViewById(R.id.tv_genghuantupian);
		et_fendou = (EditText) findViewById(R.id.et_topic);
		tv_xingzuo = (TextView)findViewById(R.id.tv_xingzuo);
	}

	/**
	 * Sets the listeners before reading the profile, so the back button works even when no stored
	 * profile can be parsed.
	 */
	void initValues() {
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		tv_genghuantupian.setOnClickListener(this);
		ibtn_back.setText(context.getString(R.string.gerenjianjie));
		if (status != null && status.equals("wanshan")) {
			editEditText();
		}
		profileString = initHelper.get(InitHelper.PROFILESTRING);
		mProfile = JsonUtils.string2Profile(profileString);
		if (mProfile != null) {
			// The tag string shown comes from the separately stored USERTAG value, replacing
			// whatever the profile JSON held.
			mProfile.setUser_tag(initHelper.get(InitHelper.USERTAG));
			if (mProfile.getUser_gender().equals("m")) {
				img_gender.setImageResource(R.drawable.shape_round_4);
				et_gender.setText(context.getResources().getString(
						R.string.dashixiong));
			} else {
				img_gender.setImageResource(R.drawable.shape_round_1);
				et_gender.setText(context.getResources().getString(
						R.string.xiaoshimei));
			}
			et_screenname.setText(mProfile.getScreen_name());
			et_introc.setText(mProfile.getIntroc());
			et_email.setText(mProfile.getEmail());
			et_fendou.setText(mProfile.getFdou());
			setTags(mProfile.getUser_tag());
			showProfileImage(mProfile.getIcon_url());
			
			// -1 marks that no sign has been chosen, and only then is tv_xingzuo made clickable,
			// so a sign that is already set cannot be picked again from this screen.
			if(mProfile.getXingzuo() == -1){
				tv_xingzuo.setText(getString(R.string.xuanzexingzuo));				
				tv_xingzuo.setOnClickListener(this);
			}else{
				String xingzuo = initHelper.getXingZ(mProfile.getXingzuo()+"");
				tv_xingzuo.setText(xingzuo);
			}
		}
	}

	/**
	 * An empty url starts no download, and url must be non-null. The callback receives a local
	 * file path, and an empty path leaves the current image in place.
	 */
	void showProfileImage(String url) {
		if (!url.equals("")) {
			onPostExcuteCallback callback = new onPostExcuteCallback() {

				@Override
				public void complete(String imageurl) {
					if (!imageurl.equals("")) {
						img_icon.setImageURI(Uri.fromFile(new File(imageurl)));
					}
				}

			};
			new ImageDownloadTask().execute(callback, url);
		}
	}

	/**
	 * Six backgrounds cycled by tag position, so the seventh tag (i = 6) reuses the first one.
	 */
	int[] rounds = { R.drawable.shape_round_1, R.drawable.shape_round_2,
			R.drawable.shape_round_3, R.drawable.shape_round_4,
			R.drawable.shape_round_5, R.drawable.shape_round_6 };
	/**
	 * Five labels, each selected by a single digit of the tag string (0 to 4).
	 */
	String[] tags_strs = { "免費\n活動", "優先\n預定", "無需\n預訂", "少量\n餘票", "早鳥\n預訂" };

	/**
	 * Each character of tagString is one tag: for "031", three 60dp circles are added with labels
	 * 0, 3 and 1 and backgrounds rounds[0], rounds[1] and rounds[2]. A non-digit throws
	 * NumberFormatException, and a digit above 4 overruns tags_strs. Views are appended to the
	 * container without clearing it first.
	 */
	void setTags(String tagString) {
		char[] tags = tagString.toCharArray();
		for (int i = 0; i < tags.length; i++) {
			int width = new Utils(context).dip2px(60);
			int margins = new Utils(context).dip2px(10);
			TextView tv_tags = new TextView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
					width);
			lp.setMargins(0, 0, margins, 0);
			tv_tags.setLayoutParams(lp);
			tv_tags.setBackgroundResource(rounds[i % 6]);
			tv_tags.setTextColor(Color.parseColor("#ffffff"));
			tv_tags.setGravity(Gravity.CENTER);
			int tag_key = Integer.parseInt(String.valueOf(tags[i]));
			tv_tags.setText(tags_strs[tag_key]);
			layout_tag_container.addView(tv_tags);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// The same button both enters and leaves edit mode; isEditState records which action the
		// next tap performs.
		case R.id.ibtn_next:
			if (isEditState)
				saveEditors();
			else
				editEditText();
			break;
		case R.id.tv_genghuantupian:
			showAblum();
			break;
		case R.id.tv_xingzuo:
			selectXingzuo();
			break;
		// Reached only in visitor mode, because that is the only mode where btn_edit gets this
		// listener and profile is non-null.
		case R.id.btn_edit:
			toPrct(profile.getUser_id(), profile.getScreen_name(),
					profile.getIcon_url(),profile.getMid());
			break;
		default:
			break;
		}
	}
	
	/**
	 * The list order defines the stored value: position 0 is the first entry. The position is
	 * saved in mProfile, sent to the server and passed to getXingZ for display.
	 */
	void selectXingzuo(){
		String titleString = "请选择星座";
		List<String>strings = new ArrayList<String>();
		strings.add("水瓶座");
		strings.add("双鱼座");
		strings.add("白羊座");
		strings.add("金牛座");
		strings.add("双子座");
		strings.add("巨蟹座");
		strings.add("狮子座");
		strings.add("处女座");
		strings.add("天秤座");
		strings.add("天蝎座");
		strings.add("射手座");
		strings.add("摩羯座");
		
		MyDialog.getInstance().getListDialog(context, strings, titleString, new MyDialogCallback() {
			
			@Override
			public void onItemClick(int position, Object object) {
				// The choice is applied and saved locally at once, before the server replies;
				// handleXingz only refreshes the text when the reply code is "200".
				mProfile.setXingzuo(position);
				addXingzuo(position+"");
				tv_xingzuo.setText(initHelper.getXingZ(mProfile.getXingzuo()+""));
				profileString = new Gson().toJson(mProfile);
				InitHelper.getInstance(context).put(InitHelper.PROFILESTRING,
						profileString);
			}
		}, null);
	}
	
	public void changeXingzuo(){
		
	}
	
	/**
	 * Posts the member id and the index as a string with no progress dialog (the last argument is
	 * null); handMsg matches the reply by the MD5 of Urls.postXingzuo().
	 */
	void addXingzuo(String xingzuo){
		HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("mid",initHelper.getMid());
	    params.put("xingzuo",xingzuo);
	    Task task = new Task(this, Urls.postXingzuo(), params, Task.TYPE_POST_DATA_PARAMS, null);
	    MyHandler.putTask(task);
	}

	/**
	 * Besides the visited user's details, it forwards the current topic id and title stored in
	 * InitHelper.
	 */
	void toPrct(String guest_id, String screenname, String usericon,String tomid) {
		Intent intent = new Intent(context, SubtopicListActivity.class);
		intent.putExtra("userid", guest_id);
		intent.putExtra("screenname", screenname);
		intent.putExtra("usericon", usericon);
		intent.putExtra("tomid", tomid);
		intent.putExtra("pid", InitHelper.getInstance(context).get(InitHelper.TOPICID));
		intent.putExtra("topic",InitHelper.getInstance(context).get(InitHelper.TOPICTITLE));
		intent.putExtra("title", getString(R.string.xuanzehuatiduihua));
		context.startActivity(intent);
	}

	/**
	 * On confirm, it clears the stored profile JSON and replaces this screen with
	 * RegisterChooseActivity; cancelling does nothing.
	 */
	void unRegisterProfile() {
		ConfirmDialog dialog = new ConfirmDialog(context,
				getString(R.string.tuichuzhanghao),
				getString(R.string.tuichuzhanghaotishi),
				getString(R.string.yes), getString(R.string.no),
				new ConfirmDialogListener() {

					@Override
					public void positiveEvent() {
						initHelper.put(InitHelper.PROFILESTRING, "");
						Intent intent = new Intent(context, RegisterChooseActivity.class);
						startActivity(intent);
						finish();
					}

					@Override
					public void negativeEvent() {
					}
				});
		dialog.show();
	}

	boolean isEditState = false;

	/**
	 * Turns the four text fields editable with a visible field background, switches the top-right
	 * icon to accept, and shows the change-picture text.
	 */
	void editEditText() {
		isEditState = true;
		EditText[] ets = { et_screenname, et_introc, et_email, et_fendou };
		for (int i = 0; i < ets.length; i++) {
			ets[i].setBackgroundResource(R.drawable.textfield_multiline_default_holo_light);
			ets[i].setFocusableInTouchMode(true);
			ets[i].setFocusable(true);
		}
		ibtn_next.setImageResource(R.drawable.ic_action_accept);
		btn_edit.setVisibility(View.GONE);
		tv_genghuantupian.setVisibility(View.VISIBLE);
	}

	/**
	 * Locks the fields before anything else, so they become read-only even when there is no
	 * profile to save. With a null mProfile it only restores the edit icon and stops.
	 */
	void saveEditors() {
		isEditState = false;
		EditText[] ets = { et_screenname, et_introc, et_email, et_fendou };
		for (int i = 0; i < ets.length; i++) {
			ets[i].setFocusable(false);
			ets[i].setFocusableInTouchMode(false);
			ets[i].setBackgroundResource(0);
		}
		if (mProfile == null) {
			ibtn_next.setImageResource(R.drawable.ic_action_edit);
			tv_genghuantupian.setVisibility(View.GONE);
			return;
		}
		mProfile.setScreen_name(et_screenname.getText().toString());
		mProfile.setIntroc(et_introc.getText().toString());
		mProfile.setEmail(et_email.getText().toString());
		mProfile.setFdou(et_fendou.getText().toString());

		// The edited profile is saved locally first, so the new values survive even if the upload
		// that follows fails.
		profileString = new Gson().toJson(mProfile);
		InitHelper.getInstance(context).put(InitHelper.PROFILESTRING,
				profileString);
		ibtn_next.setImageResource(R.drawable.ic_action_edit);
		tv_genghuantupian.setVisibility(View.GONE);
		updateProfileTask(mProfile);
		// The update flag is set as soon as the request is queued, whatever the server later
		// answers.
		initHelper.put(InitHelper.IS_UPDATE_PROFILE,"1");
	}

	/**
	 * user_tag is filled from InitHelper.getTopicid() rather than from the profile, and
	 * last_update is the current time in milliseconds as a string.
	 */
	void updateProfileTask(Profile profile) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("user_id", profile.getUser_id());
		hashMap.put("user_name", profile.getUser_name());
		hashMap.put("screen_name", profile.getScreen_name());
		hashMap.put("user_tag", initHelper.getTopicid());
		hashMap.put("icon_url", profile.getIcon_url());
		hashMap.put("user_gender", profile.getUser_gender());
		hashMap.put("mid", profile.getMid());
		hashMap.put("last_update", System.currentTimeMillis() + "");
		hashMap.put("status", profile.getStatus());
		hashMap.put("email", profile.getEmail());
		hashMap.put("province", profile.getProvince());
		hashMap.put("city", profile.getCity());
		hashMap.put("fdou", profile.getFdou());
		hashMap.put("introc", profile.getIntroc());
		Task task = new Task(this, Urls.postProfileURL(), hashMap, Task.TYPE_POST_DATA_PARAMS,
				application.getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sends the local file path as a file upload. The URL contains the member id, so handMsg must
	 * rebuild the same URL for its MD5 to match.
	 */
	public void uploadImage(String filepath) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("file", filepath);
		Task task = new Task(this, Urls.postImage(initHelper.getMid()), params, Task.TYPE_POST_FILE,
				application.getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public void handMsg(Object... objs) {
		String result = objs[0].toString();
		objs[1].toString();
		String mdurl = objs[2].toString();
		if (mdurl.equals(MD5Util.getMD5String(Urls.postImage(initHelper.getMid())))) {
			handleImageLoad(result);
		} else if (mdurl
				.equals(MD5Util.getMD5String(Urls.postProfileURL()))) {
			handleLoad(result);
		}else if(mdurl.equals(MD5Util.getMD5String(Urls.postXingzuo()))){
			handleXingz(result);
		}
		initHelper.put(InitHelper.IS_UPDATE_PROFILE,"1");
	}

	/**
	 * A null result or any code other than "200" leaves the text as it is; the local value was
	 * already stored when the item was picked.
	 */
	void handleXingz(String result) {
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		if(rs != null){
			if(rs.getCode().equals("200")){
				tv_xingzuo.setText(initHelper.getXingZ(mProfile.getXingzuo()+""));
			}
		}
	}
	
	/**
	 * On code "200", it stores the profile again and closes the screen; a JSON null, a non-object
	 * or any other code shows a failure toast. The body must parse as JSON with a "code" member.
	 */
	void handleLoad(String result) {
		JsonElement element = new JsonParser().parse(result);
		if (!element.isJsonNull()) {
			if (element.isJsonObject()) {
				if (element.getAsJsonObject().get("code").getAsString()
						.equals("200")) {
					initHelper.put(InitHelper.PROFILESTRING,
							new Gson().toJson(mProfile));
					finish();
				} else {
					Toast.makeText(context, "Profile upload failed!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "Profile upload failed!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Profile upload failed!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * On success, the "attach" member becomes the new icon URL in the stored profile. A null
	 * mProfile is handled like a failed reply and shows the toast.
	 */
	void handleImageLoad(String result) {
		JsonElement element = new JsonParser().parse(result);
		if (!element.isJsonNull()) {
			if (element.isJsonObject()) {
				JsonObject object = element.getAsJsonObject();
				if (object.get("code").getAsString().equals("200") && mProfile != null) {
					mProfile.setIcon_url(object.get("attach").getAsString());
					initHelper.put(InitHelper.PROFILESTRING,
							new Gson().toJson(mProfile));
				} else {
					Toast.makeText(context, "Image upload failed!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "Image upload failed!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Image upload failed!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Request code 1 is routed by onActivityResult to the crop step.
	 */
	public void showAblum() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so a cancelled pick or crop arrives with null data, which
		// both handlers return on early.
		switch (requestCode) {
		case 1:// 选择图片
			startPhotoZoom(data);
			break;
		case 3:// 裁剪结果
			setPictureToView(data);
			break;
		}
	}

	public void startPhotoZoom(Intent data) {

		// Asks for a square (1:1) crop scaled to 200 by 200 pixels. With return-data true, the
		// cropped bitmap comes back in the result extras under "data", which setPictureToView
		// reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (data == null) {
			return;
		}

		intent.setDataAndType(data.getData(), "image/*");

		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 3);
	}

	public void setPictureToView(Intent picdata) {
		if (picdata == null) {
			return;
		}
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The bitmap is shown at once, before the upload finishes. It is saved under a name
			// made of the current milliseconds plus ".jpg_", and that path is uploaded.
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			tv_genghuantupian.setVisibility(View.GONE);
			img_icon.setImageDrawable(drawable);
			String filepath = ImageUtils.saveBitmapToStorage(
					System.currentTimeMillis() + ".jpg_", photo);
			uploadImage(filepath);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the application's shared dialog that the profile and image upload Tasks used as
		// their progress indicator.
		application.destroyDialog();
	}
}
