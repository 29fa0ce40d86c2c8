/*
 * An activity screen that lets the user edit the stored profile and send it to the server. On
 * creation it parses the profile JSON saved under InitHelper.PROFILESTRING into mProfile, fills
 * the gender, name, intro, email, fendou and xingzuo views from it, and loads the icon through
 * ImageLoader. Edits collect in mProfile until saveProfile copies the text fields in, keeps a JSON
 * snapshot in profileString and posts every field as a Task through MyHandler. Replies reach
 * handMsg, which tells the profile post from the image upload by comparing objs[2] with the MD5 of
 * each URL. A new icon goes through a gallery pick (request 1), a crop (request 3), a local save
 * and a file upload.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvafen.main.HomePage;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.ImageUtils;
import com.main.utils.JsonParseUtils;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModifyProfileFragment extends Activity implements View.OnClickListener,
		InterfaceHandler {

	View view_title;
	Button btn_back, btn_ok;
	ImageButton ibtn_next;
	/**
	 * Working copy that every editor writes into; when string2Profile returns null the views stay
	 * unfilled, and saveProfile and the gender dialog do nothing.
	 */
	Profile mProfile;

	ImageView img_gender, img_icon;
	TextView et_gender, tv_xingzuo;
	EditText et_screenname, et_introc, et_email, et_fendou;

	/**
	 * JSON snapshot that handMsg writes to InitHelper.PROFILESTRING only after the server accepts
	 * the post; it starts as the stored string and is rebuilt from mProfile on save and on a
	 * xingzuo choice.
	 */
	String profileString;

	/**
	 * Shared by the first icon load and the preview of a freshly cropped photo, so both get the
	 * same fallback image and rounding.
	 */
	DisplayImageOptions options;

	Context context;
	InitHelper initHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modifyprofile);
		context = this;

		initHelper = InitHelper.getInstance(context);

		// The rounding radius is 360dp converted to pixels by Utils.dip2px, and RGB_565 stores two
		// bytes per pixel with no alpha channel.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon_round).showImageForEmptyUri(R.drawable.defaulticon_round)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaulticon_round)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 是否緩存都內存中
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(360.0F)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();// 构建完成
		initView();
	}

	protected void initView() {
		view_title = findViewById(R.id.layout_title);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setVisibility(View.GONE);

		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		// btn_ok and ibtn_next both lead to saveProfile in onClick.
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText(getString(R.string.xiayibu));
		btn_ok.setOnClickListener(this);
		btn_ok.setVisibility(View.VISIBLE);
		ibtn_next.setImageResource(R.drawable.ic_action_accept);
		ibtn_next.setOnClickListener(this);

		img_gender = (ImageView) findViewById(R.id.img_gender_profile);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		img_icon.setOnClickListener(this);
		et_gender = (TextView) findViewById(R.id.et_gender_profile);
		et_gender.setOnClickListener(this);

		et_introc = (EditText) findViewById(R.id.et_introc_profile);
		et_screenname = (EditText) findViewById(R.id.et_nickname_profile);
		et_email = (EditText) findViewById(R.id.et_mail_profile);
		et_fendou = (EditText) findViewById(R.id.et_topic);
		tv_xingzuo = (TextView) findViewById(R.id.tv_xingzuo);

		// The profile comes from InitHelper storage, not from the intent; the user tag is read
		// from its own key and overrides whatever the stored JSON held.
		profileString = initHelper.get(InitHelper.PROFILESTRING);
		mProfile = JsonUtils.string2Profile(profileString);
		if (mProfile != null) {
			mProfile.setUser_tag(initHelper.get(InitHelper.USERTAG));
			// Only "m" picks shape_round_4 and dashixiong; every other value falls to
			// shape_round_1 and xiaoshimei.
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

			showProfileImage(mProfile.getIcon_url());
			// add xingzuo
			if (mProfile.getXingzuo() == -1) {
				tv_xingzuo.setText(getString(R.string.xuanzexingzuo));
				tv_xingzuo.setOnClickListener(this);
			} else {
				String xingzuo = initHelper.getXingZ(mProfile.getXingzuo()
						+ "");
				tv_xingzuo.setText(xingzuo);
				tv_xingzuo.setOnClickListener(this);
			}
			
			btn_back.setText(mProfile.getScreen_name());
		}
	}

	/**
	 * An empty URL skips loading, so img_icon keeps what it already showed; any other URL loads
	 * with the shared options and their fallback image.
	 */
	protected void showProfileImage(String url) {
		if (!url.equals("")) {
			ImageLoader.getInstance().displayImage(url, img_icon, options);
		}
	}

	protected void changeGender() {
		List<String> strings = new ArrayList<String>();
		strings.add("小师妹");
		strings.add("大师兄");
		// Position 0 in this list sets "f" and any other position sets "m"; the change stays in
		// mProfile and reaches the server only on the next save.
		MyDialog.getInstance().getListDialog(context, strings, "更改性别",
				new MyDialog.MyDialogCallback() {

					@Override
					public void onItemClick(int position, Object object) {
						if (mProfile != null) {
							if (position == 0) {
								mProfile.setUser_gender("f");
							} else {
								mProfile.setUser_gender("m");
							}

							// Same mapping as initView, so the views match what a reload of the
							// saved profile would show.
							if (mProfile.getUser_gender().equals("m")) {
								img_gender
										.setImageResource(R.drawable.shape_round_4);
								et_gender
										.setText(context
												.getResources()
												.getString(
														R.string.dashixiong));
							} else {
								img_gender
										.setImageResource(R.drawable.shape_round_1);
								et_gender
										.setText(context
												.getResources()
												.getString(
														R.string.xiaoshimei));
							}

						}
					}
				}, null);
	}

	protected void changeImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 1 is routed by onActivityResult to startPhotoZoom with the picked image.
		startActivityForResult(intent, 1);
	}

	protected void changeXingzuo() {

	}

	@Override
	public void onClick(View arg0) {

		if (arg0.getId() == R.id.tv_xingzuo) {
			selectXingzuo();
		} else if (arg0.getId() == R.id.ibtn_next) {
			saveProfile();
		} else if (arg0.getId() == R.id.img_icon) {
			changeImage();
		} else if (arg0.getId() == R.id.btn_back) {
			finish();
		} else if (arg0.getId() == R.id.btn_ok) {
			saveProfile();
		} else if (arg0.getId() == R.id.et_gender_profile) {
			changeGender();
		}
	}

	/**
	 * The snapshot is taken before the post so that handMsg can store exactly what was sent once
	 * the reply carries code 200; on failure the local store is left alone.
	 */
	protected void saveProfile() {
		if (mProfile != null) {
			mProfile.setScreen_name(et_screenname.getText().toString());
			mProfile.setIntroc(et_introc.getText().toString());
			mProfile.setEmail(et_email.getText().toString());
			mProfile.setFdou(et_fendou.getText().toString());
			profileString = new Gson().toJson(mProfile);
			updateProfileTask(mProfile);
		}
	}

	protected void updateProfileTask(Profile profile) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("user_id", profile.getUser_id());
		hashMap.put("user_name", profile.getUser_name());
		hashMap.put("screen_name", profile.getScreen_name());
		// user_tag comes from initHelper.getTopicid() rather than the profile, and last_update is
		// the current time in milliseconds as a decimal string.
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
		hashMap.put("xingzuo", profile.getXingzuo());

		// The Task is given a progress dialog from MyDialog, and its reply comes to this class's
		// handMsg, which recognises it by URL.
		Task task = new Task(this, Urls.postProfileURL(), hashMap,
				Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance().getDialog(
						context, "更新个人资料"));
		MyHandler.putTask(task);
	}

	/**
	 * Sends only the mid and the new xingzuo index, with no dialog; its reply also reaches
	 * handMsg, which acts only on the profile and image URLs.
	 */
	void addXingzuo(String xingzuo) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", initHelper.getMid());
		params.put("xingzuo", xingzuo);
		Task task = new Task(this, Urls.postXingzuo(), params,
				Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	protected void selectXingzuo() {

		String titleString = "请选择星座";
		List<String> strings = new ArrayList<String>();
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

		// The position picked in this twelve-entry list is stored directly as the xingzuo index.
		MyDialog.getInstance().getListDialogDefineHeight(context, strings,
				titleString, new MyDialog.MyDialogCallback() {

					@Override
					public void onItemClick(int position, Object object) {
						// A choice is applied in three places at once: mProfile and profileString,
						// the stored profile under PROFILESTRING so it persists without a full
						// save, and the server through addXingzuo.
						mProfile.setXingzuo(position);
						tv_xingzuo.setText(initHelper.getXingZ(mProfile
								.getXingzuo() + ""));
						profileString = new Gson().toJson(mProfile);
						Profile stored = JsonUtils.string2Profile(initHelper.get(InitHelper.PROFILESTRING));
						if (stored != null) {
							stored.setXingzuo(position);
							InitHelper.getInstance(context).put(InitHelper.PROFILESTRING, new Gson().toJson(stored));
						}
						addXingzuo(position + "");

					}
				}, null);
	}

	/**
	 * Asks for a 1:1 crop scaled to 200x200 with return-data set, so the bitmap comes back in the
	 * "data" extra under request code 3; a null intent starts nothing.
	 */
	public void startPhotoZoom(Intent data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (data != null) {
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}

	}

	public void uploadImage(String filepath) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("file", filepath);
		// This Task has its own handler, so the reply is parsed here and not in this class's
		// handMsg; on code "200" the "attach" value becomes the icon URL and the profile is stored
		// at once, without waiting for a save.
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				String result = objs[0].toString();
				JsonParseUtils jsonParseUtils = new JsonParseUtils(result);
				JsonObject jsonObject = jsonParseUtils.getJsonObject();
				if (jsonObject.has("code") && mProfile != null
						&& jsonObject.get("code").getAsString().equals("200")) {
					mProfile.setIcon_url(jsonObject.get("attach")
							.getAsString());
					initHelper.put(InitHelper.PROFILESTRING,
							new Gson().toJson(mProfile));
				} else {
					Toast.makeText(context, "Sorry,头像更新失败了，请重试！", Toast.LENGTH_SHORT).show();
				}
				
			}
		}, Urls.postImage(initHelper.getMid()), params, Task.TYPE_POST_FILE,
				MyDialog.getInstance().getDialog(context, "头像上传中..."));
		MyHandler.putTask(task);
	}

	/**
	 * The cropped bitmap is written to storage under a name built from the current time, previewed
	 * from that file with the shared options, then uploaded from the same path.
	 */
	public void setPictureToView(Intent picdata) {
		if (picdata != null) {
			Bundle extras = picdata.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");

				String filepath = ImageUtils.saveBitmapToStorage(
						System.currentTimeMillis() + ".jpg_", photo);

				ImageLoader.getInstance().displayImage(
						Uri.fromFile(new File(filepath)).toString(), img_icon,
						options);
				uploadImage(filepath);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Chains the pick (1) into the crop (3); other request codes are ignored.
		switch (requestCode) {
		case 1:
			startPhotoZoom(data);
			break;

		case 3:
			setPictureToView(data);
			break;
		}
	}

	/**
	 * Success needs a "code" of "200" and a non-null mProfile; anything else shows the failure
	 * toast.
	 */
	protected void handleImageLoad(String result) {
		JsonParseUtils jsonParseUtils = new JsonParseUtils(result);
		JsonObject jsonObject = jsonParseUtils.getJsonObject();
		if (jsonObject.has("code") && mProfile != null
				&& jsonObject.get("code").getAsString().equals("200")) {
			mProfile.setIcon_url(jsonObject.get("attach").getAsString());
			initHelper.put(InitHelper.PROFILESTRING,
					new Gson().toJson(mProfile));
		} else {
			Toast.makeText(context, "Sorry,头像更新失败了，请重试！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// objs[0] is the reply body and objs[2] is compared with the MD5 of each URL, so it must
		// be the hash Task attaches for the request.
		String result = objs[0].toString();
		objs[1].toString();
		String urlmd = objs[2].toString();
		if (urlmd.equals(MD5Util.getMD5String(Urls.postProfileURL()))) {
			// Only a reply whose "code" is "200" counts as success.
			JsonObject jsonObject = new JsonParseUtils(result).getJsonObject();
			if (jsonObject.has("code")
					&& jsonObject.get("code").getAsString().equals("200")) {
				// Only on success is the saved snapshot stored and HomePage brought up;
				// FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing HomePage forward instead of
				// stacking a new one, and finish closes this screen.
				InitHelper.getInstance(context).put(InitHelper.PROFILESTRING,
						profileString);
				Intent intent = new Intent(this, HomePage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			} else {
				// The duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(context, "Sorry,个人资料更新失败了，请重试！", 0).show();
			}
		} else if(urlmd.equals(MD5Util.getMD5String(Urls.postImage(initHelper.getMid())))) {
			handleImageLoad(result);
		}
	}
}
