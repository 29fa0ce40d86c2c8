/*
 * Lets the signed-in user view and edit their profile, change their avatar and pick a star sign,
 * keeping a JSON copy of the profile in InitHelper storage. onCreate registers a result callback
 * with the host ChildFragmentActivity, and initView parses the stored profile JSON into mProfile
 * and fills the form. Saving copies the edited text into mProfile, serializes it into
 * profileString and queues a POST Task on MyHandler. The reply arrives in handMsg, which tells the
 * requests apart by the MD5 of their URL, and only a successful profile reply writes profileString
 * back to storage. The avatar path runs from the picker (request 1) to the crop (request 3), then
 * a local save and a file upload whose reply updates icon_url.
 */
package com.telvafen.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.ImageDownloadTask;
import com.main.utils.ImageUtils;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChangeProfileFragment extends Fragment implements
		View.OnClickListener, InterfaceHandler {
	View view_title;
	Button btn_back, btn_ok;
	ImageButton ibtn_next;

	Context context;

	InitHelper initHelper;

	ImageView img_icon, img_gender;
	EditText et_screenname, et_email, et_introc, et_fendou;
	TextView et_gender, tv_xingzuo;
	/**
	 * JSON of mProfile as last serialized; saveProfile sets it before the request, but it is
	 * stored only when handMsg sees a successful reply, so a failed save leaves the stored profile
	 * unchanged.
	 */
	String profileString;
	/**
	 * Stays null when the stored string does not parse; saveProfile then does nothing.
	 */
	Profile mProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The picker and crop results reach this fragment through the callback registered just
		// below, which dispatches on request codes 1 and 3.
		initHelper = InitHelper.getInstance(context);
		((ChildFragmentActivity) getActivity())
				.addActivityResultCallback(activityResultCallback);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.modifyprofile, null);
		initView(view);
		return view;
	}

	ChildFragmentActivity.ActivityResultCallback activityResultCallback = new ChildFragmentActivity.ActivityResultCallback() {

		@Override
		public void activityResultBack(int req, int resultcode, Intent intent) {
			switch (req) {
			case 1:// 选择图片后的回调
				startPhotoZoom(intent);// 选择之后，应用剪切，再返回进入case 3
				break;
			case 3:// 剪切完成后的回调
				setPictureToView(intent);
				break;
			default:
				break;
			}
		}
	};

	protected void initView(View view) {
		view_title = view.findViewById(R.id.layout_title);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setText(getString(R.string.baocun));
		btn_ok.setOnClickListener(this);
		btn_ok.setVisibility(View.VISIBLE);
		ibtn_next.setImageResource(R.drawable.ic_action_accept);
		ibtn_next.setOnClickListener(this);

		img_gender = (ImageView) view.findViewById(R.id.img_gender_profile);
		img_icon = (ImageView) view.findViewById(R.id.img_icon);
		img_icon.setOnClickListener(this);

		et_gender = (TextView) view.findViewById(R.id.et_gender_profile);
		et_gender.setOnClickListener(this);
		et_introc = (EditText) view.findViewById(R.id.et_introc_profile);
		et_screenname = (EditText) view.findViewById(R.id.et_nickname_profile);
		et_email = (EditText) view.findViewById(R.id.et_mail_profile);
		et_fendou = (EditText) view.findViewById(R.id.et_topic);
		tv_xingzuo = (TextView) view.findViewById(R.id.tv_xingzuo);

		// The user tag is kept under its own key and overrides whatever tag the stored profile
		// JSON holds.
		profileString = initHelper.get(InitHelper.PROFILESTRING);
		mProfile = JsonUtils.string2Profile(profileString);
		if (mProfile != null) {
			mProfile.setUser_tag(initHelper.get(InitHelper.USERTAG));

			// Only "m" selects the male drawable and label; any other value, including an empty
			// one, gets the other branch.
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

			// -1 means no sign has been chosen yet; both branches attach the click listener, so
			// tapping the label always opens the picker.
			if (mProfile.getXingzuo() == -1) {
				tv_xingzuo.setText(getString(R.string.xuanzexingzuo));
				tv_xingzuo.setOnClickListener(this);
			} else {
				// getXingZ takes the sign index as a string, e.g. index 2 is passed as "2".
				String xingzuo = initHelper.getXingZ(mProfile.getXingzuo()
						+ "");
				tv_xingzuo.setText(xingzuo);
				tv_xingzuo.setOnClickListener(this);
			}

			btn_back.setText(mProfile.getScreen_name());

		}

	}
	
	/**
	 * 使用异步加载网络图片
	 * @param url
	 */
	protected void showProfileImage(String url){
		// An empty URL skips the download and leaves the layout's default image in place.
		if (!url.equals("")) {
			ImageDownloadTask.onPostExcuteCallback postExcuteCallback = new ImageDownloadTask.onPostExcuteCallback(){
				@Override
				public void complete(String result) {
					// The task hands back a local file path; an empty result leaves the current
					// image unchanged.
					if (!result.equals("")) {
						img_icon.setImageURI(Uri.fromFile(new File(result)));
					}
				}
			};
			ImageDownloadTask mTask= new ImageDownloadTask();
			mTask.execute(postExcuteCallback, url);
		}
	}

	protected void changeImage() {
		// Request code 1 sends the chosen image on to startPhotoZoom through the result callback.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 1);
	}

	protected void changeXingzuo() {

	}

	@Override
	public void onClick(View v) {
		// ibtn_next and btn_ok both lead to saveProfile; initView wires both to this listener.
		if (v.getId() == R.id.tv_xingzuo) {
			selectXingzuo();
		} else if (v.getId() == R.id.ibtn_next) {
			saveProfile();
		} else if (v.getId() == R.id.img_icon) {
			changeImage();
		} else if (v.getId() == R.id.btn_back) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.btn_ok) {
			saveProfile();
		}

	}

	protected void saveProfile() {
		if (mProfile == null) {
			return;
		}
		mProfile.setScreen_name(et_screenname.getText().toString());
		mProfile.setIntroc(et_introc.getText().toString());
		mProfile.setEmail(et_email.getText().toString());
		mProfile.setFdou(et_fendou.getText().toString());

		// Serialized before the request so that handMsg can store exactly what was sent once the
		// server accepts it.
		Gson mGson = new Gson();
		profileString = mGson.toJson(mProfile);

		// 修改profile
		updateProfileTask(mProfile);

	}

	/**
	 * 修改个人资料
	 * 
	 * @param profile
	 */
	protected void updateProfileTask(Profile profile) {
		// user_tag is taken from initHelper.getTopicid() rather than from the profile, and
		// last_update is the current time in milliseconds sent as a string.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", profile.getUser_id());
		params.put("user_name", profile.getUser_name());
		params.put("screen_name", profile.getScreen_name());
		params.put("user_tag", initHelper.getTopicid());
		params.put("icon_url", profile.getIcon_url());
		params.put("user_gender", profile.getUser_gender());
		params.put("mid", profile.getMid());
		params.put("last_update", System.currentTimeMillis() + "");
		params.put("status", profile.getStatus());
		params.put("email", profile.getEmail());
		params.put("province", profile.getProvince());
		params.put("city", profile.getCity());
		params.put("fdou", profile.getFdou());
		params.put("introc", profile.getIntroc());
		params.put("xingzuo", profile.getXingzuo());
		// The Task shows a progress dialog, and MyHandler later passes the reply back to handMsg,
		// because this fragment implements InterfaceHandler.
		Task task = new Task(this, Urls.postProfileURL(), params, Task.TYPE_POST_DATA_PARAMS, MyDialog
				.getInstance().getDialog(context, "更新个人资料"));
		MyHandler.putTask(task);
	}

	/**
	 * 提交星座到服务器
	 */
	void addXingzuo(String xingzuo) {
		// Sends only the user's mid and the sign index as a string, with no progress dialog;
		// handMsg acts only on the profile and image URLs.
		HashMap<String, Object> postParam = new HashMap<String, Object>();
		postParam.put("mid", initHelper.getMid());
		postParam.put("xingzuo", xingzuo);
		Task task2 = new Task(this, Urls.postXingzuo(), postParam, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task2);
	}

	/**
	 * 添加星座
	 */
	protected void selectXingzuo() {
		// The list position becomes the stored sign index, so this order must match what getXingZ
		// and the server expect: tapping the third entry stores 2.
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

		MyDialog.getInstance().getListDialogDefineHeight(context, strings,
				titleString, new MyDialog.MyDialogCallback() {

					@Override
					public void onItemClick(int postion, Object data) {
						// Unlike saveProfile, this stores the profile locally at once, before the
						// server has answered.
						mProfile.setXingzuo(postion);
						tv_xingzuo.setText(initHelper.getXingZ(mProfile
								.getXingzuo() + ""));
						// 更新个人资料到手机
						Gson mGson = new Gson();
						profileString = mGson.toJson(mProfile);
						InitHelper.getInstance(context).put(InitHelper.PROFILESTRING,
								profileString);
						// 提交选择到服务器
						addXingzuo(postion + "");
					}
				}, null);

	}

	/**
	 * Asks for a square crop of 200 by 200 pixels with return-data set, so the bitmap comes back
	 * in the extras under "data"; a null intent, as when the picker is cancelled, starts nothing.
	 */
	public void startPhotoZoom(Intent data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (data != null) {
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
	}

	/**
	 * 获取图片成功后，提交道服务器
	 */
	public void uploadImage(String filepath) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("file", filepath);
		// The URL includes the user's mid; handMsg rebuilds the same URL to recognise this reply.
		Task task = new Task(this, Urls.postImage(initHelper.getMid()), param,
				Task.TYPE_POST_FILE, MyDialog.getInstance().getDialog(context, "头像上传中..."));
		MyHandler.putTask(task);
	}

	public void setPictureToView(Intent picdata) {
		// A cancelled crop returns no intent or no extras, and then nothing is saved or uploaded.
		if (picdata != null) {
			Bundle bundle = picdata.getExtras();
			if (bundle != null) {
				Bitmap photo = bundle.getParcelable("data");// 获取到图片
				Drawable drawable = new BitmapDrawable(photo);
				img_icon.setImageDrawable(drawable);// 将封装的有头像的drawable放到img_icon上
				// 将图片存储到本地，并上传到服务器
				String filename = System.currentTimeMillis() + ".jpg_";
				String filepath = ImageUtils.saveBitmapToStorage(filename,
						photo);
				// 这里进行上传服务器，
				uploadImage(filepath);
			}
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// objs holds the response body, an element that is not used here, and the MD5 of the
		// request URL.
		String result = objs[0].toString();
		objs[1].toString();
		String urlmd = objs[2].toString();

		if (urlmd.equals(MD5Util.getMD5String(Urls.postProfileURL()))) {
			// Success means only that the body contains "200" somewhere.
			if (result.contains("200")) {// 保存成功
				InitHelper.getInstance(context).put(InitHelper.PROFILESTRING,
						profileString);
				Toast.makeText(context, "个人资料更新成功啦！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context, "Sorry,个人资料更新失败了，请重试！",
						Toast.LENGTH_SHORT).show();
			}

		} else if (urlmd.equals(MD5Util.getMD5String(Urls.postImage(initHelper
				.getMid())))) {
			handleImageLoad(result);
		}

	}

	/**
	 * 处理头像上传结果
	 * 
	 * @param result
	 */
	void handleImageLoad(String result) {
		// Expects a JSON object whose "code" is "200" and whose "attach" holds the new icon URL;
		// on success the whole profile is stored again, and any other reply shows the failure
		// toast.
		JsonParser mParser = new JsonParser();
		JsonElement mElement = mParser.parse(result);
		if (!mElement.isJsonNull() && mElement.isJsonObject()) {
			JsonObject object = mElement.getAsJsonObject();
			if (object.get("code").getAsString().equals("200")) {
				mProfile.setIcon_url(object.get("attach").getAsString());
				initHelper.put(InitHelper.PROFILESTRING,
						new Gson().toJson(mProfile));
				return;
			}
		}

		Toast.makeText(context, "Sorry,头像更新失败了，请重试！", Toast.LENGTH_SHORT)
				.show();
	}

}
