/*
 * Runs the app's home screen. onCreate builds the view, wires every tile and the featured image to
 * one click listener that opens the matching screen, then queues a device-info post and a loading
 * request as Tasks. Results come back through handMsg, keyed by a string tag; the "getloading"
 * result fills the featured card and may start an update check. InitHelper is the shared store
 * whose user id, mid, topic and profile values decide which screens open and which requests go
 * out. The unread badge and stored profile are re-read on every resume, and a back press must be
 * repeated within 1.5 s to exit.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Digg;
import com.example.mmode.Task;
import com.example.push_adapter.ViewPagerAdapter;
import com.example.push_listener.OnClickListener;
import com.solbefen.base.TTSActivity;
import com.solbefen.handler.ApkDownloadHelper;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.solbefen.handler.WordFrontHandler;
import com.main.utils.Constant;
import com.main.utils.ImageDownloadTask;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends TTSActivity implements InterfaceHandler
{

	Context context;

	View layout_reddit;
	View layout_didaoshuo;
	View layout_topic;
	View layout_myzone;
	View layout_message;
	View layout_setting;
	View layout_words;

	TextView tv_unread;
	TextView tv_gender;
	ImageView img_voa;
	TextView tv_content_voa;
	TextView tv_title_voa;
	View layout_word_front;
	WordFrontHandler wordFrontHandler;

	List<View> views = new ArrayList<View>();
	ViewPager vp_main;
	ViewPagerAdapter pagerAdapter;

	InitHelper initHelper;
	String profileString = "";

	MyApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = (MyApplication) getApplication();
		context = MainActivity.this;
		setContentView(R.layout.mainlayout);
		initHelper = InitHelper.getInstance(context);
		initView();
		setPushStart();

		// Only a stored flag of exactly "1" runs the inherited install check; equals is called on
		// the stored value, so it must not be null.
		if (initHelper.get(InitHelper.CHECK_TTS_INSTALLED).equals("1")) {
			checkIsInstalled();
		}

		// A non-empty stored mid triggers a fetch of that mid's messages at startup.
		if (!initHelper.getMid().equals("")) {
			new MyReceiver(context).getMessageByMid(initHelper.getMid());
		}
		// The push service is queried and started after setPushStart has had the chance to
		// register for push.
		XGPushManager.getServiceStatus(context);
		XGPushManager.startPushService(context);

	}

	/**
	 * The tiles and img_voa all share clickListener, which dispatches by view id. initData runs
	 * last because it writes to tv_unread, which must already be looked up.
	 */
	void initView() {
		layout_topic = findViewById(R.id.layout_topic);
		layout_topic.setOnClickListener(clickListener);

		layout_reddit = findViewById(R.id.layout_reddit);
		layout_reddit.setOnClickListener(clickListener);

		layout_didaoshuo = findViewById(R.id.layout_didaoshuo);
		layout_didaoshuo.setOnClickListener(clickListener);

		layout_myzone = findViewById(R.id.layout_myzone);
		layout_myzone.setOnClickListener(clickListener);

		layout_words = findViewById(R.id.layout_words);
		layout_words.setOnClickListener(clickListener);

		layout_setting = findViewById(R.id.layout_setting);
		layout_setting.setOnClickListener(clickListener);

		layout_message = findViewById(R.id.layout_message);
		layout_message.setOnClickListener(clickListener);

		tv_gender = (TextView) findViewById(R.id.tv_gender);
		img_voa = (ImageView) findViewById(R.id.img_voa);
		img_voa.setOnClickListener(clickListener);
		tv_content_voa = (TextView) findViewById(R.id.tv_content_voa);
		tv_title_voa = (TextView) findViewById(R.id.tv_title_voa);

		layout_word_front = findViewById(R.id.layout_front_word);
		wordFrontHandler = new WordFrontHandler(layout_word_front, context);
		tv_unread = (TextView) findViewById(R.id.tv_unread);

		wordFrontHandler.show();

		initData();
	}

	/**
	 * Shows the unread count as a badge, and hides it when the count is zero or below, then parses
	 * the stored profile JSON. It runs from initView and again on each onResume, so coming back
	 * from another screen refreshes both.
	 */
	void initData() {
		if (PushMessageHandler.getInstance(context).getUnread() > 0) {
			tv_unread.setText(PushMessageHandler.getInstance(context)
					.getUnread() + "");
			tv_unread.setVisibility(View.VISIBLE);
		} else {
			tv_unread.setVisibility(View.GONE);
		}

		profileString = initHelper.get(InitHelper.PROFILESTRING);
		JsonUtils.string2Profile(profileString);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		wordFrontHandler.refresh();
	}

	/**
	 * img_voa passes its tag, which handleDiggs sets to the featured Digg; ids not listed here do
	 * nothing.
	 */
	View.OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_didaoshuo:
				toQuestion();
				break;
			case R.id.layout_reddit:
				toReddits();
				break;
			case R.id.layout_words:
				toWords();
				break;

			case R.id.layout_topic:
				toTopicList();
				break;

			case R.id.layout_myzone:
				toMyZone();
				break;

			case R.id.layout_message:
				toMessageCenter();
				break;

			case R.id.layout_setting:
				toSetup();
				break;
			case R.id.img_voa:
				toDiggExpand(v.getTag());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A null tag means no featured item has loaded yet, so the tap does nothing. Otherwise the
	 * Digg's fields are packed into a Bundle sent under the extra "bundle".
	 */
	void toDiggExpand(Object object) {
		if (object != null) {
			Digg digg = (Digg) object;
			Intent intent = new Intent(context, VOAExpandActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", digg.getTitle());
			bundle.putString("imageurl", digg.getImageurl());
			bundle.putString("content", digg.getDesc());
			bundle.putString("pubdate", digg.getPubdate());
			bundle.putString("catalog", digg.getCatalog());
			bundle.putString("id", digg.getId());
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		}
	}

	void toMessageCenter() {
		Intent intentFree = new Intent(this, PushMessageActivity.class);
		intentFree.setFlags(1);
		startActivity(intentFree);
	}

	/**
	 * An empty stored topic id opens the topic list; otherwise it goes straight to that topic's
	 * subtopics, passing the id as "pid" and the stored title as "topic". Example: TOPICID ""
	 * opens TopicListActivity, and TOPICID "12" opens SubtopicListActivity with pid "12".
	 */
	void toTopicList() {
		String topic_id = initHelper.get(InitHelper.TOPICID);
		if (topic_id.length() == 0) {
			Intent intent = new Intent(this, TopicListActivity.class);
			intent.setFlags(2);
			startActivity(intent);
		} else {
			Intent it_toexpand = new Intent(context, SubtopicListActivity.class);
			it_toexpand.putExtra("pid", topic_id + "");
			it_toexpand.putExtra("topic", initHelper.get(InitHelper.TOPICTITLE));
			startActivity(it_toexpand);
		}

	}

	/**
	 * An empty stored profile string sends the user to registration; any stored profile opens
	 * Myquanzi.
	 */
	void toMyZone() {
		if (initHelper.get(InitHelper.PROFILESTRING).equals("")) {
			Intent intentMyzone = new Intent(context,
					RegisterChooseActivity.class);
			startActivity(intentMyzone);
		} else {
			Intent intent = new Intent(context, Myquanzi.class);
			startActivity(intent);
		}

	}

	void toReddits() {
		Intent intent = new Intent(this, VOAList.class);
		startActivity(intent);
	}

	void toWords() {
		Intent intent = new Intent(this, WordsActivity.class);
		startActivity(intent);
	}

	void toSetup() {
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
	}

	void toQuestion() {
		Intent intent = new Intent(this, QuestionActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The "pushbinddata" extra becomes the window title and is also shown in a long toast.
		String params = intent.getStringExtra("pushbinddata");
		setTitle(params);
		Toast.makeText(this, params, Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// 此方法一定要加上，用以推送启动
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 此方法一定要加上，用以推送停止
		XGPushManager.onActivityStoped(this);
	}

	/**
	 * putUsersTask always runs first. Push registration follows only when the user id or the
	 * stored "xgpush4" value is empty.
	 */
	private void setPushStart() {

		System.out.println("user_id:"
				+ initHelper.get(InitHelper.USERID));

		// 初始化数据
		putUsersTask();
		if (initHelper.get(InitHelper.USERID).equals("")
				|| initHelper.get("xgpush4").equals("")) {
			registerXgPush();
		}

	}

	// 发送设备信息到服务器
	protected void putUsersTask() {
		PackageInfo info = Utils.getAppInfo(context);
		String versionname = info.versionName;
		int versioncode = info.versionCode;
		// Every parameter comes from stored values or the installed package info, so an unset key
		// is sent as whatever InitHelper returns for it.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", initHelper.get(InitHelper.USERID));
		params.put("version", versionname);
		params.put("topicid", initHelper.get(InitHelper.TOPICID));
		params.put("mid", initHelper.get(InitHelper.MID));
		params.put("versioncode", versioncode);

		Task task_user = new Task(context, Urls.postUserURL(), params,
				Task.TYPE_POST_DATA_PARAMS, null);
		// The loading request is tagged "getloading" so that handMsg can recognise its result, and
		// it is queued on every start.
		Task task = new Task(this, Urls.getLoading(versioncode), "getloading",
				Task.TYPE_GET_STRING_CACHE, null);
		MyHandler.putTask(task);

		// The user post is queued only when both user_id and mid are non-empty. For example, a
		// user_id of "" skips it, but the loading request is already queued.
		if (params.get("user_id").equals("") || params.get("mid").equals(""))
			return;
		MyHandler.putTask(task_user);

	}

	@Override
	public void handMsg(Object... objs) {
		// Results arrive as (result, tag). Both are converted with toString, so at least two
		// non-null arguments are expected.
		String result = objs[0].toString();
		String tag = objs[1].toString();

		if (tag.equals("getdigg")) {

		} else if (tag.equals("getloading")) {
			// An empty loading result is ignored.
			if (result.length() > 0) {
				handleLoadings(result);
			}

		}
	}

	void handleLoadings(String result) {
		List<Digg> list_digg = new ArrayList<Digg>();
		try {
			JSONObject object = new JSONObject(result);
			// A missing "specialvoa" key throws and is caught here, which also skips the version
			// check below. A non-empty "version" string starts the APK update check.
			handleDiggs(object.get("specialvoa").toString());

			if (!object.getString("version").equals("")) {
				new ApkDownloadHelper(context).checkUpdate(object
						.getString("version"));
			}

		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	void handleDiggs(String result) {
		// Only the first Digg with a non-empty image URL is used. Its text fills the card, it
		// becomes img_voa's tag for toDiggExpand, the load time is stored under SPECIALVOALOAD,
		// its image is downloaded, and the loop breaks. If no Digg has an image, the card stays
		// unchanged.
		List<Digg> diggs = JsonUtils.string2Digg(result);
		for (Digg digg : diggs) {
			if (digg.getImageurl().length() > 0) {
				tv_content_voa.setText(digg.getDesc());
				tv_title_voa.setText(digg.getTitle());
				img_voa.setTag(digg);
				initHelper.put(InitHelper.SPECIALVOALOAD,
						System.currentTimeMillis() + "");
				ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {

					@Override
					public void complete(String imageurl) {
						// An empty path from the download leaves the current image in place.
						if (imageurl.length() > 0) {
							img_voa.setImageURI(Uri.fromFile(new File(imageurl)));
						}
					}
				};
				new ImageDownloadTask().execute(callback, digg.getImageurl());
				break;
			}
		}

	}

	/**
	 * The time of the last warning back press. It starts at 0, so the first press always warns.
	 */
	long lastBack = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t=10000 ms gives 10000-0 > 1500, so it warns, sets
			// lastBack=10000 and returns without calling super, leaving the activity open. A press
			// at t=11000 gives 1000 ≤ 1500, so it finishes and super still sees the key.
			if (System.currentTimeMillis() - lastBack > 1500) {
				// first back press only warns; a second one within 1.5s exits
				Toast.makeText(context, getString(R.string.zaicidianjituichu),
						Toast.LENGTH_SHORT).show();
				lastBack = System.currentTimeMillis();
				return false;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	void clearLastActivityFlag() {
	}

	/**
	 * Each cache folder is created, with any parents, only if it does not exist yet.
	 */
	void mkDirs() {
		// check cache folders
		if (!new File(Constant.IMAGE_CACHE_FOLDER).exists()) {
			new File(Constant.IMAGE_CACHE_FOLDER).mkdirs();
		}
		if (!new File(Constant.VOICE_CACHE_FOLDER).exists()) {
			new File(Constant.VOICE_CACHE_FOLDER).mkdirs();
		}
	}

	void registerXgPush() {
		// The registration outcome is only logged: the token on success, the data and message on
		// failure.
		XGPushManager.registerPush(context, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				InfoPrinter.printLog("xingetoken:" + data);
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				InfoPrinter.printLog("xingefailed:" + data + "\n" + msg);
			}
		});
	}

}
