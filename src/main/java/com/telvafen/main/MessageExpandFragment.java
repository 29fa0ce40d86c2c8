/*
 * Shows one voice conversation and its topic content in a ViewPager, records and sends voice
 * replies, and keeps the message list in step with the local database and push callbacks. onCreate
 * reads the arguments, builds the MessageHandler and DBHelper, loads the session's messages and
 * works out the recipient; onCreateView then builds the pages and adapters, queues voice downloads
 * and loads the topic content. Network results return through handMsg, routed by their tag string,
 * and update the shared list, contents, sessionid and touser_id. Push callbacks are registered
 * under sessionid in onResume and removed in onPause.
 */
package com.telvafen.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.mmode.TopicContent;
import com.example.myclass.MyDialog;
import com.example.push_adapter.ContentAdapter;
import com.example.push_adapter.MessageExpandAdapter;
import com.example.push_adapter.SampleVoiceAdapter;
import com.example.push_adapter.ViewPagerAdapter;
import com.example.push_sns.XgpushReceiver;
import com.example.sql.DBHelper;
import com.example.sql.DictSearchHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.OverlayoutHelper;
import com.solbefen.handler.PushMessageHandler;
import com.solbefen.handler.QueryBarHelper;
import com.main.utils.Constant;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.main.utils.VoicePlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own callback for network tasks (handMsg), the recorder (send), the adapters, the
 * query bar, the push receivers and several views; the record layout and back button use the
 * separate onclicklistener field instead.
 */
public class MessageExpandFragment extends Fragment implements QueryBarHelper.SlideClickListener,
		AdapterView.OnItemLongClickListener, ContentAdapter.ContentAdapterListener, AbsListView.OnScrollListener,
		MessageHandler.SenderCallback, InterfaceHandler, View.OnClickListener, MyReceiver.ReceiverCallback,
		View.OnTouchListener {

	/**
	 * Stored as the record layout's tag; the click listener starts a recording only when the tag
	 * equals this value.
	 */
	public static final String RECORDING_STATE_STOP = "0";
	/**
	 * Set on the record layout when a recording starts, so further clicks on it are ignored by the
	 * click listener.
	 */
	public static final String RECORDING_STATE_RECORDING = "1";
	/**
	 * Request code for the registration activity launched from the record button, and matched
	 * again in onActivityResult.
	 */
	public static final int REGISTER_REQUEST = 200;
	
	// container views
	View viewMessage;
	View viewTopic;
	View viewSampleVoice;
	ViewPagerAdapter viewAdapter;
	View headerView;
	InitHelper initHelper;

	// layout views
	View layout_title;
	View layout_record;
	View layout_top_query;
	View layout_bottom_content;
	View layout_bottom_message;
	ViewPager pager;
	
	// buttons
	Button ibtn_back;
	ImageButton ibtn_next_message;
	ImageButton ibtn_return_topic;
	ImageButton ibtn_next_topic;
	
	private ListView listview;
	private ListView listview_topic;
	private ListView listview_samplevoice;
	MessageExpandAdapter adapter;
	ContentAdapter adapter_content;
	SampleVoiceAdapter adapter_sample;
	/**
	 * Backs MessageExpandAdapter by reference, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Msg> list = new ArrayList<Msg>();
	/**
	 * Backs ContentAdapter by reference; filled from cached or downloaded topic content and from
	 * match results.
	 */
	List<TopicContent> contents = new ArrayList<TopicContent>();

	Profile guestProfile;

	private RecordUtil rec;
	MessageHandler msgHandler;
	Context context;

	/**
	 * Recipient of recorded replies; may come from the arguments, the loaded messages, a match
	 * result or a send result.
	 */
	String touser_id = "";
	String msgid = "";
	/**
	 * Key for loading messages from the database and for registering push callbacks; replaced by a
	 * fresh UUID when missing.
	 */
	String sessionid = "";
	String usericon;
	String screenname = "";
	String tomid = "";

	DBHelper helper = null;
	String[] ids = new String[5];
	int width = 0;// 屏幕的宽度
	String sid = "";// 话题代码
	List<View> views = new ArrayList<View>();
	EditText et_query;

	/**
	 * "topic" or "message" picks the starting page; it is also handed to MessageHandler.
	 */
	String where = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
		initData();
		getMsgs();
		getUserId();
	}

	protected void start() {
		// Avatar display: the default icon stands in while loading, for empty URIs and on failure;
		// images are cached in memory and on disc as RGB_565 with 4dp rounded corners converted to
		// pixels.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon).showImageOnFail(R.drawable.defaulticon)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(new Utils(getActivity()).dip2px(4.0F))).build();

		context = getActivity();
		dictHelper = new DictSearchHelper(context);
		initHelper = InitHelper.getInstance(context);

		// Bundle.getString returns null for absent keys, so these fields can become null; later
		// code checks sessionid, touser_id, screenname and where for null for this reason.
		if (getArguments() != null) {
			sid = getArguments().getString("sid");
			msgid = getArguments().getString("msgid");
			touser_id = getArguments().getString("userid");
			sessionid = getArguments().getString("sessionid");
			usericon = getArguments().getString("usericon");
			where = getArguments().getString("where");
			screenname = getArguments().getString("screenname");
			tomid = getArguments().getString("tomid");
			application = (MyApplication) getActivity().getApplication();
			contenttitle = getArguments().getString("title");
		}
	}

	protected void addMatchTask() {
		// Uncached GET with a progress dialog; its result comes back through handMsg under the tag
		// "match".
		Task task = new Task(this, Urls.getMatch(initHelper.getTopicid()), "match", Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance()
				.getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, null);

		// initViewPager must run first because initView reads viewTopic, and the QueryBarHelper
		// needs layout_top_query, both of which are set there.
		initViewPager(view);
		initView();

		queryBarHelper = new QueryBarHelper(context, layout_top_query, this);
		return view;
	}

	protected void initView() {
		pbar_topic = (ProgressBar) viewTopic.findViewById(R.id.pbar_title);
	}

	protected void initData() {
		// rec is still null at this point; the recorder is created in startRecord and handed over
		// through setRecordUtil.
		msgHandler = new MessageHandler(context, rec, where);
		helper = new DBHelper(context);

		if (contenttitle != null)
			msgHandler.setContentTitle(contenttitle);

		if (sessionid == null || sessionid.length() == 0)
			sessionid = new Utils().getUUID();
	}

	protected void addHeader() {
		headerView = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
		headerView.setId(R.id.img_header);
		headerView.setOnClickListener(this);
		TextView tv_title = (TextView) headerView.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.yaoqingflag));
		listview.addHeaderView(headerView);
	}

	protected void initViewPager(View viewcontainer) {
		LayoutInflater inflater = LayoutInflater.from(context);
		viewMessage = inflater.inflate(R.layout.messageexpand, null);
		viewTopic = inflater.inflate(R.layout.topicexpand, null);

		img_left = (ImageView) viewcontainer.findViewById(R.id.img_left);
		img_right = (ImageView) viewcontainer.findViewById(R.id.img_right);
		img_jiantou_left = (ImageView) viewcontainer.findViewById(R.id.img_jiantou_left);
		img_jiantou_right = (ImageView) viewcontainer.findViewById(R.id.img_jiantou_right);
		rgp = (RadioGroup) viewcontainer.findViewById(R.id.rgp);

		rbtn_1 = (RadioButton) viewcontainer.findViewById(R.id.rbtn_1);
		rbtn_2 = (RadioButton) viewcontainer.findViewById(R.id.rbtn_2);

		pager = (ViewPager) viewcontainer.findViewById(R.id.viewpager);

		// Reads the stored profile JSON for the current user id from the key/value table and
		// parses it.
		guestProfile = JsonUtils.string2Profile(helper.queryStringFromKeyValue("profile", initHelper.get(InitHelper.USERID)));
		layout_title = viewMessage.findViewById(R.id.layout_title);

		layout_top_query = viewTopic.findViewById(R.id.layout_bottom_query);

		layout_record = viewcontainer.findViewById(R.id.layout_bottom_record);
		// set click handler - trigger recording when click record button
		layout_record.setOnClickListener(onclicklistener);
		layout_record.setOnTouchListener(ontouchListener);
		layout_record.setTag(RECORDING_STATE_STOP);// "0":停止录音，“1”:开始录音
		
		ibtn_back = (Button) viewMessage.findViewById(R.id.btn_back);
		ibtn_back.setOnClickListener(onclicklistener);

		// 显示下一条信息的按钮，目前不可用。
		ibtn_next_message = (ImageButton) viewMessage.findViewById(R.id.ibtn_next);
		ibtn_next_message.setOnClickListener(onclicklistener);
		ibtn_next_message.setVisibility(View.INVISIBLE);

		listview = (ListView) viewMessage.findViewById(R.id.listview_expand);
		listview_topic = (ListView) viewTopic.findViewById(R.id.listview_expand_topic);

		// The header is added before setAdapter, which older ListView versions require.
		addHeader();

		listview_topic.setOnScrollListener(this);

		// The adapter receives rec while it is still null.
		adapter = new MessageExpandAdapter(context, list, rec, usericon);
		adapter.setInterfaceHandler(this);

		adapter_content = new ContentAdapter(context, contents, this, contenttitle);
		listview.setAdapter(adapter);
		listview_topic.setAdapter(adapter_content);
		listview_topic.setOnItemLongClickListener(this);

		et_query = (EditText) layout_top_query.findViewById(R.id.et_query);
		et_query.addTextChangedListener(mWatcher);

		layout_btns = layout_top_query.findViewById(R.id.layout_btns);
		layout_definition = viewTopic.findViewById(R.id.layout_showdefinition);
		tv_definition = (TextView) layout_definition.findViewById(R.id.tv_definition);

		tv_recordstate = (TextView) layout_record.findViewById(R.id.stateBtn);

		if (screenname == null) {
			screenname = context.getString(R.string.hemoshengren);
		}

		ibtn_back.setText(screenname);

		viewSampleVoice = inflater.inflate(R.layout.samplevoice, null);

		// With arguments the pages are [message, topic]; without them only the topic page exists.
		if (getArguments() != null) {
			views.add(viewMessage);
			viewTopic.findViewById(R.id.layout_top).setVisibility(View.VISIBLE);
			viewMessage.findViewById(R.id.layout_top).setVisibility(View.VISIBLE);
		}

		views.add(viewTopic);
		viewAdapter = new ViewPagerAdapter(views);
		pager.setAdapter(viewAdapter);
		pager.setOnPageChangeListener(pageChangeListener);

		tv_recordstate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_microphone, 0, 0, 0);

		// "topic" scrolls smoothly to page 1 and shows the left arrow; "message" shows page 0 with
		// the right arrow; any other non-null value leaves the pager where it is.
		if (where != null) {
			if (where.equals("topic")) {
				pager.setCurrentItem(1, true);
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
			} else if (where.equals("message")) {
				pager.setCurrentItem(0);
				img_jiantou_left.setVisibility(View.GONE);
				img_jiantou_right.setVisibility(View.VISIBLE);
			}
		} else {
			pager.setCurrentItem(1);
			initHelper.get(InitHelper.IS_SLIDE_MESSAGE_EXPAND).equals("");
		}

		initListViewSelection(); // listview居底，并下载语音信息

		// Topic content is only loaded when arguments were passed, because only then is sid set.
		if (getArguments() != null) {
			getTopicContent();
		}
	}

	protected void initSampleView() {
		// Runs at most once; the "sample" result is appended to array_sample, which the adapter
		// shares.
		if (listview_samplevoice == null && adapter_sample == null) {
			listview_samplevoice = (ListView) viewSampleVoice.findViewById(R.id.listview_samplevoice);
			adapter_sample = new SampleVoiceAdapter(context, array_sample);
			listview_samplevoice.setAdapter(adapter_sample);
			Task task = new Task(this, Urls.getSampleVoice(sid), "sample", Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}
	}

	protected void startRecord(View view) {

		// The recorder is created on the first recording and handed to msgHandler so it can record
		// with it.
		if (rec == null) {
			rec = new RecordUtil(getActivity());
			msgHandler.setRecordUtil(rec);
		}

		// Without a known recipient, the sender of the first message not from the current user
		// (initHelper.get(InitHelper.USERID)) is taken; empty senders are skipped.
		if (touser_id == null || touser_id.length() == 0) {
			for (Msg msg : list) {
				if (!msg.getFromw().equals("") && !msg.getFromw().equals(initHelper.get(InitHelper.USERID))) {
					touser_id = msg.getFromw();
					break;
				}
			}

			if (touser_id == null)
				touser_id = "";
		}

		msgHandler.setScreename(screenname);
		msgHandler.setUsericon(usericon);
		// The topic argument is "<topic id>,<sid>", for example "12,34".
		msgHandler.start(this, touser_id, sessionid, initHelper.get(InitHelper.TOPICID) + "," + sid, view, tomid);
	}

	/**
	 * Picks the first non-empty sender other than the current user. Example: senders "", the
	 * user's own id, then "u7" give "u7". Leaves an existing non-empty recipient untouched.
	 */
	protected void getUserId() {
		if (touser_id == null || touser_id.length() == 0) {
			for (Msg msg : list) {
				if (!msg.getFromw().equals("") && !msg.getFromw().equals(initHelper.get(InitHelper.USERID))) {
					touser_id = msg.getFromw();
					break;
				}
			}

			if (touser_id == null)
				touser_id = "";
		}
	}

	/**
	 * Queries by sessionid when it is set and by msgid otherwise. The rows are appended, so
	 * callers that reload must clear the list first.
	 */
	protected void getMsgs() {
		Msg m = new Msg();
		HashMap<String, String> map = new HashMap<String, String>();

		if (sessionid == null || sessionid.equals("")) {
			map.put("selection", "msgid=?");
			map.put("args", msgid);
		} else {
			map.put("selection", "sessionid=?");
			map.put("args", sessionid);
		}

		List<Msg> msgs = helper.queryObjList(m, map, false);
		list.addAll(msgs);
	}

	protected void initListViewSelection() {

		// Jumps to the last row and drops the invite header once there are messages.
		if (adapter.getCount() > 0) {
			listview.setSelection(adapter.getCount() - 1);
			listview.removeHeaderView(headerView);
		}

		InfoPrinter.printLog("------start to download voice message---------");
		for (int i = 0; i < list.size(); i++) {
			final Msg msg = list.get(i);

			// Each message whose voice URL is remote is marked status 0 and downloaded. The
			// callback gets the local path in objs[1] and the tag "msgid_frommid" in objs[2]; the
			// id is the part before the first "_", so "m42_u7" gives "m42". On success the rows
			// become status 1 and point at the local path; an empty path or a failed database
			// update sets status -1 in the database and in the list.
			if (msg.getVoiceurl().startsWith("http")) {
				msg.setStatus(0);
				list.set(i, msg);
				Task task = new Task(new InterfaceHandler() {

					@Override
					public void handMsg(Object... objs) {
						InfoPrinter.printLog("------has download voice message---------");
						String ids = objs[2].toString();
						String path = objs[1].toString();
						String msgid = ids.split("_")[0];
						if (!path.equals("") && new DBHelper(context).updateMsgURLs(path, msgid)) {
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).getMsgid().equals(msgid)) {
									list.get(i).setStatus(1);
									list.get(i).setVoiceurl(path);
									new DBHelper(context).replaceMessage(list.get(i));
								}
							}
						} else {
							new DBHelper(context).updateMsgStatus(msgid, -1);

							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).getMsgid().equals(msgid)) {
									list.get(i).setStatus(-1);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				}, msg.getVoiceurl(), msg.getMsgid() + "_" + msg.getFrommid(), Task.TYPE_GET_SND_CACHE, null);

				MyHandler.putTask(task);
			}
		}

		// Refreshes the rows once for the status-0 marks set above.
		adapter.notifyDataSetChanged();
	}

	protected void addContentTask() {
		Task task = new Task(this, Urls.getTopicContentBySid(String.valueOf(sid)), "topiccontent", Task.TYPE_GET_STRING_CACHE,
				MyDialog.getInstance().getDialog(context, "正在加载话题内容"));
		MyHandler.putTask(task);
	}

	protected void getTopicContent() {
		CacheManager mCacheManager = CacheManager.getInstance(context);
		// An empty string means nothing is cached, so a network task with a loading dialog is
		// queued; otherwise the cached JSON is handled at once through handMsg with a
		// three-element argument list.
		String result = mCacheManager.get(Urls.getTopicContentBySid(String.valueOf(sid)));
		if (result.equals("")) {
			addContentTask();
		} else {
			handMsg(result, "topiccontent", "");
		}
	}

	@Override
	public void onDestroy() {
		// Each field is nulled after release, so a second call skips it.
		if (msgHandler != null) {
			msgHandler.destroy();
			msgHandler = null;
		}
		if (rec != null) {
			rec.destroyRecord();
			rec = null;
		}

		VoicePlayer.getInstance().stop();
		super.onDestroy();
	}

	protected void refreshListView(Msg msg) {
		// Appends at the end; setSelection(getCount()) scrolls past the last message to the
		// bottom.
		list.add(list.size(), msg);
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount());

		if (adapter.getCount() > 0) {
			listview.removeHeaderView(headerView);
		}
	}

	protected void sendMessage(Msg msg) {
		// The Msg object itself is the task tag, so its result reaches handMsg's fallback branch
		// and then handleMsgsend.
		Task task = new Task(this, Urls.postMessageURL(), msg, Task.TYPE_POST_SEARIABLE_OBJ, null);
		MyHandler.putTask(task);
		// The message is stored locally before the server answers; handleMessageSendStatus later
		// updates its status.
		helper.replaceMessage(msg);
	}

	protected void handTopicContent(String result) {
		contents.addAll(JsonUtils.string2TopicContent(result));
		adapter_content.notifyDataSetChanged();
	}

	protected void handleMatch(String result) {
		// An empty or non-object result only shows a toast and leaves all state unchanged.
		if (result.equals("") || (!(new JsonParser().parse(result).isJsonObject()))) {
			Toast.makeText(context, "获取信息失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		// Expects
		// {"content":{"title","pid","content":[...]},"profile":{"icon_url","screen_name","user_id","mid"}}.
		JsonObject object_content = new JsonParser().parse(result).getAsJsonObject().get("content").getAsJsonObject();
		JsonObject object_profile = new JsonParser().parse(result).getAsJsonObject().get("profile").getAsJsonObject();

		if (!object_profile.has("icon_url") || !object_content.has("title")) {
			Toast.makeText(context, "获取信息失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		adapter_content.setIcons(initHelper.getMyIcon(), object_profile.get("icon_url").getAsString());
		getActivity().setTitle("和"+object_profile.get("screen_name").getAsString()+"练习中");
		// The nested content array is turned back into a JSON string because the parser takes a
		// string.
		contents.addAll(JsonUtils.string2TopicContent(object_content.get("content").toString()));
		adapter_content.notifyDataSetChanged();

		// Later recordings go to the matched partner in a new session, with the topic id taken
		// from "pid".
		sid = object_content.get("pid").getAsString();
		touser_id = object_profile.get("user_id").getAsString();
		sessionid = new Utils().getUUID();// 从match从来的都是新方式链接过来
		usericon = object_profile.get("icon_url").getAsString();
		screenname = object_profile.get("screen_name").getAsString();
		tomid = object_profile.get("mid").getAsString();
		application = (MyApplication) getActivity().getApplication();
		contenttitle = object_content.get("title").getAsString();
	}

	protected void handleMsgsend(String result, String tag) {
		HttpResultSet rs = JsonUtils.getPosterResult(result.toString());
		// Only code "200" counts as accepted. The attached profile, when it parses, is stored and
		// becomes msgHandler's recipient; either way the message gets status 2. Any other result
		// marks the message named by the tag with status -1.
		if (rs != null && rs.getCode().equals("200")) {// 你发信息被接收了
			Profile profile = JsonUtils.string2Profile(rs.getAttach());
			if (profile != null) {
				handleMessageSendStatus(rs.getMessage(), profile, 2);
				helper.replaceProfiles(profile.getMid(), rs.getAttach(), "1", profile.getLast_update(),
						initHelper.getTopicid());
				if (msgHandler != null) {
					msgHandler.setTow(profile.getUser_id());
				}
			} else {
				handleMessageSendStatus(rs.getMessage(), null, 2);
			}
		} else {
			handleMessageSendStatus(tag, null, -1);
		}
	}

	JsonArray array_sample = new JsonArray();

	void handleSample(String result) {
		JsonElement element = new JsonParser().parse(result);
		// Null, non-array and empty results are ignored; valid arrays are appended, not replacing
		// earlier rows.
		if (element.isJsonNull() || !element.isJsonArray() || element.getAsJsonArray().size() <= 0)
			return;
		array_sample.addAll(element.getAsJsonArray());
		adapter_sample.notifyDataSetChanged();
	}

	@Override
	public void handMsg(Object... objs) {
		hiddenProgressBar();
		String result = objs[0].toString();
		objs[2].toString();
		if (result == null || objs.length != 3) {
			return;
		}
		
		if (objs[1].equals("topiccontent")) {
			handTopicContent(result.toString());
		} else if (objs[1].equals("getspk")) {
			String path = result.toString();
			VoicePlayer.getInstance().play(path, null);
		} else if (objs[1].equals("match")) {
			handleMatch(result);
		} else if (objs[1].equals("sample")) {
			handleSample(objs[0].toString());
		} else {
			handleMsgsend(objs[0].toString(), objs[1].toString());
		}
	}

	/**
	 * The local sessionid hides the field. With a null profile tow stays "", so only the status is
	 * written and no recipient is learned.
	 */
	protected void handleMessageSendStatus(String msgid, Profile profile, int sendstatus) {
		String tablenameString = "com_example_mmode_Msg";
		String sessionid = "", tow = "";

		if (profile != null)
			tow = profile.getUser_id();
		ContentValues values = new ContentValues();
		values.put("status", sendstatus);

		// A known recipient is saved on the row and becomes this fragment's touser_id as well.
		if (!tow.equals("")) {
			values.put("tow", tow);
			values.put("tomid", profile.getMid());
			touser_id = tow;
		}

		String whereString = "msgid = ?";
		String[] args = { msgid };
		helper.update(tablenameString, values, whereString, args);
		updateList(msgid, 0, sendstatus, tow);
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount());

		// Takes the session of the matching message so the push handler can update that
		// conversation's recipient, icon and screen name.
		for (Msg msg : list) {
			if (msg.getMsgid().equals(msgid)) {
				sessionid = msg.getSessionid();
			}
		}

		if (profile != null) {
			PushMessageHandler.getInstance(context).updateMessageTowById(sessionid, tow, profile.getIcon_url(),
					profile.getScreen_name());
		}
	}

	/**
	 * An empty or null msgid is ignored; every row with that id gets the new status and tow.
	 */
	protected void updateList(String msgid, int orginalStatus, int newStatus, String tow) {

		if (msgid == null || msgid.length() <= 0)
			return;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getMsgid().equals(msgid)) {
				list.get(i).setStatus(newStatus);
				list.get(i).setTow(tow);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (msgHandler != null)
			msgHandler.releaseScreenKeep();

		if (rec != null && rec.isPlaying())
			rec.stopPlay();// 停止播放录音

		// Callbacks are keyed by sessionid and exist only between onResume and onPause, so
		// receiveMessage fires only while the fragment is resumed.
		if (sessionid == null || sessionid.equals("")) {
			;
		} else {
			MyReceiver.unRegisterCallbackListener(sessionid);
			XgpushReceiver.unRegisterCallbackListener(sessionid);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		msgHandler.screenKeepOn();

		if (sessionid == null || sessionid.equals("")) {
			;
		} else {
			MyReceiver.registerCallbackListener(this, sessionid);
			XgpushReceiver.registerCallbackListener(this, sessionid);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	@Override
	public void onClick(View view) {
		// Records only when the user has a mid; otherwise a registration dialog is shown instead.
		switch (view.getId()) {
		case R.id.img_header:
			inviteFriends();
			break;
		case R.id.layout_bottom: // start record
			if (initHelper.getMid().equals("")) {
				MyDialog.getInstance().getRegistrationDialog(getActivity());
				return;
			}

			startRecord(view);
			break;
		case R.id.layout_bottom_query:
			startResearch(et_query.getText().toString());
			break;
		}
	}

	/**
	 * Opens the system chooser to share the invitation text as plain text.
	 */
	protected void inviteFriends() {

		// 派生出多个选项，用于分享
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.yaoqinghuayu));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, context.getString(R.string.yaoqinghaoyou)));
	}

	protected void startResearch(String keyword) {
		// The task tag is null; the progress bar stays up until the next handMsg call.
		Task task = new Task(this, Urls.getResearchURL(keyword), null, Task.TYPE_GET_STRING_CACHE, null);
		MyHandler.putTask(task);

		showProgressBar();
	}

	protected void showProgressBar() {
		// Only toggles between INVISIBLE and VISIBLE; a GONE bar is left alone.
		if (pbar_topic != null && pbar_topic.getVisibility() == View.INVISIBLE)
			pbar_topic.setVisibility(View.VISIBLE);
	}

	protected void hiddenProgressBar() {
		if (pbar_topic != null && pbar_topic.getVisibility() == View.VISIBLE)
			pbar_topic.setVisibility(View.INVISIBLE);
	}

	@Override
	public void send(Msg msg) {
		sendMessage(msg);
		refreshListView(msg);
	}

	@Override
	public void voiceload(String url) {
		spkLoadTask(url);
	}

	/**
	 * Remote clips are cached under VOICE_CACHE_FOLDER, named by the MD5 of the URL. A cached file
	 * plays at once; otherwise a "getspk" download is queued and handMsg plays the file when it
	 * arrives. Non-http values only show a toast.
	 */
	protected void spkLoadTask(String url) {
		if (url.startsWith("http")) {
			String filepath = Constant.VOICE_CACHE_FOLDER +"/"+ MD5Util.getMD5String(url);
			File file = new File(filepath);

			if (file.exists()) {
				VoicePlayer.getInstance().play(filepath, null);
			} else {
				Task task = new Task(this, url, "getspk", Task.TYPE_GET_SPK_CACHE, null);
				MyHandler.putTask(task);
				Toast.makeText(context, "开始下载音频", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "暂时还没有录音文件！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void queryWord(String[] words) {
		queryBarHelper.showMatchWord(words);
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * The message waiting in msgHandler is fetched by the returned user id; its tow becomes the
	 * recipient and the returned tomid is set before sending.
	 */
	public void sendMessageOnAcitityResult(Intent data) {

		Msg sentMsg = msgHandler.getMsg(data.getStringExtra("user_id"));
		touser_id = sentMsg.getTow();

		data.getStringExtra("screenname");
		String _tomid = data.getStringExtra("tomid");
		data.getStringExtra("user_icon");

		sentMsg.setTomid(_tomid);
		send(sentMsg);
	}

	/**
	 * Null data means registration failed; otherwise the record button switches to recording state
	 * and a recording starts straight away.
	 */
	public void registerOnActivityResult(Intent data) {
		if (data == null) {
			Toast.makeText(context, getString(R.string.weibozhuceshibai), Toast.LENGTH_SHORT).show();
		} else {
			tv_recordstate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			layout_record.setTag(RECORDING_STATE_RECORDING);
			startRecord(layout_record);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MessageHandler.CODE_SELECT_USERID) {
			if (data == null) {
				Toast.makeText(context, getString(R.string.huoquziliaoshibai), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REGISTER_REQUEST) {
			// 点击录音按钮时，如果没有注册
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(context, getString(R.string.weibozhuceshibai), Toast.LENGTH_SHORT).show();
			}
			// even registration successful, do not start record.
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	DisplayImageOptions options;
	ImageView img_left, img_right;
	RadioGroup rgp;
	RadioButton rbtn_1, rbtn_2;
	ImageView img_jiantou_left, img_jiantou_right;
	String contenttitle = "";
	TextView tv_definition;
	View layout_btns;
	View layout_definition;
	TextView tv_recordstate;
	MyApplication application;
	ProgressBar pbar_message_record;
	ProgressBar pbar_topic_record;
	ProgressBar pbar_topic;
	DictSearchHelper dictHelper;
	/**
	 * Handles the record layout and the back button. Users without a mid are sent to registration
	 * with REGISTER_REQUEST; context is the host activity, so the cast holds. A registered click
	 * while the tag is STOP clears the microphone icon, marks the layout as recording and starts a
	 * recording.
	 */
	View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_bottom_record:
				if (initHelper.getMid().equals("")) {
					Intent intent = new Intent(context, RegisterChooseActivity.class);
					intent.putExtra("request", REGISTER_REQUEST);
					(((Activity)context)).startActivityForResult(intent, REGISTER_REQUEST);
					return;
				}
				
				if (v.getTag().equals(RECORDING_STATE_STOP)) { // start record
					
					TextView textView = ((TextView) v.findViewById(R.id.stateBtn));
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					
					v.setTag(RECORDING_STATE_RECORDING);
					startRecord(v);
				}
				break;

			case R.id.btn_back:
				onDestroy();
				((MessageExpandFragmentActivity)getActivity()).finish();
				break;
			}
		}
	};
	
	/**
	 * Gives pressed feedback and returns false so the click listener still receives the event.
	 * Text views turn darker grey while pressed; other views drop background alpha to 150 on down
	 * and back to 250 on up.
	 */
	View.OnTouchListener ontouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v instanceof TextView){
				TextView tv = (TextView)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tv.setTextColor(Color.parseColor("#555555"));
				} else {
					tv.setTextColor(Color.parseColor("#000000"));
				}
				tv.invalidate();
			} else{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(150);
					v.invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(250);
					v.invalidate();
				}
			}
			return false;
		}
	};
	
	boolean isProloadRemove = false;
	/**
	 * Page 0 sets the reply type "peop", page 1 "", page 3 "cmt"; the arrow shows the side the
	 * other page lies on.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {

			if (arg0 == 0) {
				rbtn_1.setChecked(true);
				img_jiantou_left.setVisibility(View.GONE);
				img_jiantou_right.setVisibility(View.VISIBLE);
				msgHandler.setTypeReplay("peop");
			} else if (arg0 == 1) {
				rbtn_2.setChecked(true);
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
				msgHandler.setTypeReplay("");
			} else if (arg0 == 3) {
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
				msgHandler.setTypeReplay("cmt");
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};
	/**
	 * A change starting after position 0 refreshes suggestions for the whole text; a change at
	 * position 0 collapses them. Typing "ab": "a" has start 0 and collapses, "b" has start 1 and
	 * queries "ab".
	 */
	TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			InfoPrinter.printLog("start:" + start + "_before:" + before + "_count:" + count);
			if (start != 0) {
				queryBarHelper.afterTextChanged(s.toString());
			} else {
				queryBarHelper.collapseRecommendList();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	QueryBarHelper queryBarHelper;

	@Override
	public void slideClick() {
		pager.setCurrentItem(0);
	}

	OverlayoutHelper overlayoutHelper = null;

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		List<String> strings = new ArrayList<String>();
		strings.add("下载录音");
		MyDialog.getInstance().getListDialog(context, strings, "选择操作方式", new MyDialog.MyDialogCallback() {
			
			@Override
			public void onItemClick(int position, Object object) {
				if(object == null){
					return;//长按空白处，不提示！
				}
				spkLoadTask(((TopicContent)object).getSpk());
			}
		}, arg0.getItemAtPosition(arg2));
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void receiveMessage(Msg msg) {
		// A null message means the database changed, so the list is reloaded from it; messages
		// from other sessions are ignored. Either way the list view is then refreshed.
		if (msg == null) {// 从数据库中重新提取信息
			list.clear();
			getMsgs();
		} else if (msg.getSessionid().equals(sessionid)) {
			list.add(msg);
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			listview.removeHeaderView(headerView);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		adapter.stopPlayedVoice();
	}
}
