/*
 * Hosts a conversation screen as a fragment. A ViewPager shows a message page, present only when
 * launched with arguments, and a topic-content page, with a record button below them. onCreate
 * reads the launch arguments and builds the recorder, MessageHandler and database helper, and
 * onCreateView needs those objects to inflate the pages, load stored messages and load topic
 * content from cache or the network. Recorded messages come back through send, which posts them,
 * stores them and appends them to the list. Network replies reach handMsg and are dispatched by
 * their tag string, and pushes for the current session reach receiveMessage only between onResume
 * and onPause.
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

import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.OverlayoutHelper;
import com.solbefen.handler.PushMessageHandler;
import com.solbefen.handler.QueryBarHelper;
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

public class MessageExpandActivity extends Fragment implements
			QueryBarHelper.SlideClickListener,AdapterView.OnItemLongClickListener,ContentAdapter.ContentAdapterListener,
			AbsListView.OnScrollListener,MessageHandler.SenderCallback,InterfaceHandler,View.OnClickListener,
			MyReceiver.ReceiverCallback,View.OnTouchListener{
	
	private ListView listview,listview_topic,listview_samplevoice;
	
	Button ibtn_back;
	ImageButton ibtn_next_topic,ibtn_return_topic,ibtn_next_message;
	RadioGroup rgp;
	RadioButton rbtn_1,rbtn_2;
	/**
	 * Rows of the topic page; handTopicContent and handleMatch append to this list and then notify
	 * adapter_content.
	 */
	List<TopicContent> contents=new ArrayList<TopicContent>();
	/**
	 * Receiver's user id; when it is empty, startRecord picks the first sender in list who is not
	 * the current user.
	 */
	String touser_id="";
	private RecordUtil rec;
	MessageHandler msgHandler;
	ProgressBar pbar_message_record,pbar_topic_record,pbar_topic;
	/**
	 * sessionid keys both the database query in getMsgs and the push receiver registration;
	 * initData replaces a null or empty value with a fresh UUID.
	 */
	String msgid="",sessionid="", screenname="", tomid="";
	
	View layout_top_query,layout_btns,layout_record,layout_bottom_message,layout_title,
		layout_definition,layout_bottom_content,viewMessage,viewSampleVoice,viewTopic;
	TextView tv_recordstate,tv_definition;
	QueryBarHelper queryBarHelper;
	DBHelper helper=null;
	String[] ids=new String[5];
	int width=0;
	InitHelper initHelper;
	View headerView;
	String sid="";
	String where = "";
	String contenttitle="";
	String usericon; 
	ImageView img_left,img_right,img_jiantou_left,img_jiantou_right;
	ViewPager pager;
	ViewPagerAdapter viewAdapter;
	List<View> views = new ArrayList<View>();
	Context context;
	ContentAdapter adapter_content;
	OverlayoutHelper overlayoutHelper = null;
	DisplayImageOptions options;
	Profile guestProfile;
	/**
	 * handleSample appends into this same array object and then notifies adapter_sample, which was
	 * built from it.
	 */
	JsonArray array_sample = new JsonArray();
	DictSearchHelper dictHelper;
	MyApplication application;
	SampleVoiceAdapter adapter_sample;
	MessageExpandAdapter adapter;
	/**
	 * Messages shown in listview; getMsgs, refreshListView and receiveMessage append to it, and
	 * receiveMessage(null) clears it before reloading.
	 */
	private List<Msg> list=new ArrayList<Msg>();
	/**
	 * These strings match the literal tags set on layout_record: "0" while idle and "1" once a
	 * recording has been started.
	 */
	public static final String  RECORDING_STATE_RECORDING = "1";
	public static final String RECORDING_STATE_STOP = "0";
	/**
	 * Request code used when sending an unregistered user to registration before recording;
	 * onActivityResult compares against it.
	 */
	public static final int REGISTER_REQUEST = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// start must run before initData because initData reads context, where and contenttitle;
		// initViewPager later needs the helper objects built there.
		super.onCreate(savedInstanceState);
		start();
		initData();
		// list is still empty here, because messages are only loaded in onCreateView, so touser_id
		// keeps whatever value the arguments supplied.
		getUserId();
	}
	
	void start(){
		// Avatar options: stub, empty and failed loads all show the default icon, images are
		// cached in memory and on disc, RGB_565 uses half the memory per pixel of ARGB_8888, and
		// corners are rounded by 4 dp converted to pixels.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon)
		.showImageForEmptyUri(R.drawable.defaulticon)
		.showImageOnFail(R.drawable.defaulticon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(new Utils(getActivity()).dip2px(4)))
		.build();
		context=getActivity();
		dictHelper = new DictSearchHelper(context);
		initHelper = InitHelper.getInstance(context);
		// Bundle.getString returns null for a missing key, which is why later code checks
		// screenname, where, contenttitle, touser_id and sessionid for null. Without arguments,
		// usericon and application stay null and the string fields keep their empty defaults.
		if(getArguments() != null){
			sid=getArguments().getString("sid");
			msgid=getArguments().getString("msgid");
			touser_id=getArguments().getString("userid");
			sessionid=getArguments().getString("sessionid");
			usericon = getArguments().getString("usericon");
			where = getArguments().getString("where");
			screenname=getArguments().getString("screenname");
			tomid=getArguments().getString("tomid");
			application = (MyApplication) getActivity().getApplication();
			contenttitle = getArguments().getString("title");
		}
	}
	
	void addMatchTask(){
		// Requests a practice match for the current topic with a loading dialog; the reply reaches
		// handMsg tagged "match" and is handled by handleMatch.
		Task task = new Task(MessageExpandActivity.this, Urls.getMatch(initHelper.getTopicid()), "match", Task.TYPE_GET_STRING_NOCACHE,
				MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// initViewPager must run before initView, which looks up the progress bar inside
		// viewTopic, and before QueryBarHelper, which needs layout_top_query found there.
		View view=inflater.inflate(R.layout.main,null);

		initViewPager(view);
		initView();
		queryBarHelper=new QueryBarHelper(context,layout_top_query,this);
		return view;
	}

	void initView(){
		pbar_topic = (ProgressBar) viewTopic.findViewById(R.id.pbar_title);
	}

	void initData(){
		rec=new RecordUtil(context);
		// The same RecordUtil is later handed to MessageExpandAdapter, so recording and playback
		// share one recorder.
		msgHandler=new MessageHandler(context,rec,where);
		helper = new DBHelper(context);
		if(contenttitle != null){
			msgHandler.setContentTitle(contenttitle);
		}
		if(sessionid == null || sessionid.length() == 0){
			sessionid = new Utils().getUUID();
		}
	}

	void addHeader(){
		headerView=LayoutInflater.from(context).inflate(R.layout.layout_header,null);
		// This id lets onClick route header clicks to inviteFriends.
		headerView.setId(R.id.img_header);
		headerView.setOnClickListener(this);
		((TextView)headerView.findViewById(R.id.tv_title)).setText(getString(R.string.yaoqingflag));
		// The invite header is removed by getMsgs, refreshListView and receiveMessage as soon as
		// the adapter holds at least one message.
		listview.addHeaderView(headerView);
	}


	void initViewPager(View viewcontainer){
		LayoutInflater inflater = LayoutInflater.from(context);
		viewMessage=inflater.inflate(R.layout.messageexpand, null);
		viewTopic=inflater.inflate(R.layout.topicexpand, null);
		// Arrows, radio buttons and the pager are in the outer layout, while the lists and their
		// bars are inside the two inflated pages.
		img_left=(ImageView) viewcontainer.findViewById(R.id.img_left);
		img_right = (ImageView) viewcontainer.findViewById(R.id.img_right);
		img_jiantou_left = (ImageView) viewcontainer.findViewById(R.id.img_jiantou_left);
		img_jiantou_right = (ImageView) viewcontainer.findViewById(R.id.img_jiantou_right);
		rgp = (RadioGroup) viewcontainer.findViewById(R.id.rgp);
		rbtn_1 = (RadioButton) viewcontainer.findViewById(R.id.rbtn_1);
		rbtn_2 = (RadioButton) viewcontainer.findViewById(R.id.rbtn_2);
		pager = (ViewPager) viewcontainer.findViewById(R.id.viewpager);

		// The current user's profile is read from the database as stored JSON keyed by the user
		// id.
		guestProfile = JsonUtils.string2Profile(helper.queryStringFromKeyValue("profile", initHelper.get(InitHelper.USERID)));
		layout_title=viewMessage.findViewById(R.id.layout_title);
		layout_top_query=viewTopic.findViewById(R.id.layout_bottom_query);
		layout_record=viewcontainer.findViewById(R.id.layout_bottom_record);
		layout_record.setOnClickListener(onclicklistener);
		layout_record.setOnTouchListener(ontouchListener);
		// Tag "0" marks the record button as idle; the click handler only starts recording from
		// this state.
		layout_record.setTag("0");
		ibtn_back=(Button) viewMessage.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(onclicklistener);
		ibtn_next_message=(ImageButton) viewMessage.findViewById(R.id.ibtn_next);
		ibtn_next_message.setOnClickListener(onclicklistener);
		ibtn_next_message.setVisibility(View.INVISIBLE);
		listview=(ListView)viewMessage.findViewById(R.id.listview_expand);
		listview_topic=(ListView)viewTopic.findViewById(R.id.listview_expand_topic);
		addHeader();
		listview_topic.setOnScrollListener(this);
		adapter=new MessageExpandAdapter(context,list,rec,usericon);
		adapter.setInterfaceHandler(this);
		adapter_content = new ContentAdapter(context,contents,this, contenttitle);
		listview.setAdapter(adapter);
		listview_topic.setAdapter(adapter_content);
		listview_topic.setOnItemLongClickListener(this);
		et_query = (EditText) layout_top_query.findViewById(R.id.et_query);
		et_query.addTextChangedListener(mWatcher);
		layout_btns=layout_top_query.findViewById(R.id.layout_btns);
		layout_definition=viewTopic.findViewById(R.id.layout_showdefinition);
		tv_definition=(TextView) layout_definition.findViewById(R.id.tv_definition);

		tv_recordstate=(TextView) layout_record.findViewById(R.id.stateBtn);

		// A missing screen name falls back to a default string for the back button label.
		if (screenname == null){
			screenname = context.getString(R.string.hemoshengren);
		}
		ibtn_back.setText(screenname);

		viewSampleVoice=inflater.inflate(R.layout.samplevoice, null);

		// Only a launch with arguments gets the message page: it is then page 0 and the topic page
		// is page 1. Otherwise the topic page is the only page.
		if(getArguments() != null){
			views.add(viewMessage);
			viewTopic.findViewById(R.id.layout_top).setVisibility(View.VISIBLE);
			viewMessage.findViewById(R.id.layout_top).setVisibility(View.VISIBLE);
		}
		views.add(viewTopic);
		viewAdapter = new ViewPagerAdapter(views);

		pager.setAdapter(viewAdapter);
		pager.setOnPageChangeListener(pageChangeListener);

		tv_recordstate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_microphone, 0, 0, 0);

		// "topic" opens page 1 with the left arrow shown, and "message" opens page 0 with the
		// right arrow shown; any other non-null value, such as the empty default, leaves the pager
		// as it is.
		if(where != null)
		{
			if(where.equals("topic")){
				pager.setCurrentItem(1, true);
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
			}
			else if (where.equals("message"))
			{
				pager.setCurrentItem(0);
				img_jiantou_left.setVisibility(View.GONE);
				img_jiantou_right.setVisibility(View.VISIBLE);
		}
		}else{
			pager.setCurrentItem(1);
			initHelper.get(InitHelper.IS_SLIDE_MESSAGE_EXPAND).equals("");
		}
		// Stored messages are loaded on every view creation, but topic content only when arguments
		// exist, since sid comes from them.
		getMsgs();
		if(getArguments() != null){
			getTopicContent();
		}
	}
	
	
	void initSampleView(){
		// The two null checks make this run once: the sample list is built and the "sample"
		// request is sent only on the first call.
		if (listview_samplevoice == null && adapter_sample == null)
		{
			listview_samplevoice=(ListView) viewSampleVoice.findViewById(R.id.listview_samplevoice);	
			adapter_sample = new SampleVoiceAdapter(context,array_sample);	
			listview_samplevoice.setAdapter(adapter_sample);
			Task task = new Task(this, Urls.getSampleVoice(sid), "sample", Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}
	}

	
	ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Page 0 is the message page and page 1 the topic page; each switch also tells
			// MessageHandler which reply type to use, "peop" or an empty string.
			if(position == 0){
				rbtn_1.setChecked(true);
				img_jiantou_left.setVisibility(View.GONE);
				img_jiantou_right.setVisibility(View.VISIBLE);
				msgHandler.setTypeReplay("peop");
			}else if(position == 1){
				rbtn_2.setChecked(true);
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
				msgHandler.setTypeReplay("");
			}
			else if(position == 3){
				img_jiantou_left.setVisibility(View.VISIBLE);
				img_jiantou_right.setVisibility(View.GONE);
				msgHandler.setTypeReplay("cmt");
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};


	
	/**
	 * onclick事件定义，注意要绑定到控件上
	 */
	View.OnClickListener onclicklistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {	
			// Recording needs a registered user, so an empty mid opens registration instead.
			// Otherwise only an idle button (tag "0") is switched to "1" and starts recording;
			// further taps are ignored here while the tag stays "1".
			switch (arg0.getId()) {
			case R.id.layout_bottom_record:
				if(initHelper.getMid().equals("")){
					Intent intent = new Intent(context,RegisterChooseActivity.class);
					intent.putExtra("request", REGISTER_REQUEST);
					((Activity)context).startActivityForResult(intent, REGISTER_REQUEST);
				}else{
					if(arg0.getTag().equals("0")){
						((TextView)arg0.findViewById(R.id.stateBtn)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						arg0.setTag("1");
						startRecord(arg0);
					}
				}
				break;
			case R.id.ibtn_back:
				// onDestroy is invoked here to stop the handler, recorder and voice player before
				// the host activity finishes.
				onDestroy();
				((MessageExpandFragmentActivity)getActivity()).finish();
				break;
			}
		}
	};

	View.OnTouchListener ontouchListener=new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Returning false at the end leaves the event unconsumed, so the click listener on the
			// same view still fires after this press feedback.
			if (arg0 instanceof TextView) {
				TextView tv=(TextView) arg0;
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					tv.setTextColor(Color.parseColor("#555555"));
				}else{
					tv.setTextColor(Color.parseColor("#000000"));
				}
				tv.invalidate();
			}else {
				// Non-text views dim their background to alpha 150 while pressed and restore 250
				// on release.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					arg0.getBackground().setAlpha(150);
					arg0.invalidate();

				}
				else if(arg1.getAction() == MotionEvent.ACTION_UP){
					arg0.getBackground().setAlpha(250);
					arg0.invalidate();
				}
			}
			return false;
		}
	};

	@Override
	public void onDestroy() {
		// Nulling each field after release means a second call, such as the back button's call
		// followed by the system's, skips the handler and recorder teardown.
		if(msgHandler!=null){
			msgHandler.destroy();
			msgHandler=null;
		}
		if(rec!=null){
			rec.destroyRecord();
			rec=null;
		}
		VoicePlayer.getInstance().stop();
		super.onDestroy();
	}
	
	void startRecord(View view){
		// When no receiver is known, the first message in list whose sender is non-empty and
		// differs from the current user becomes the receiver; if none matches it stays empty.
		if(touser_id == null || touser_id.length() == 0){
			for(Msg msg : list){
				if(!msg.getFromw().equals("") && !msg.getFromw().equals(initHelper.get(InitHelper.USERID))){
					touser_id = msg.getFromw();
					break;
				}
			}
			if(touser_id == null){
				touser_id = "";
			}
		}
		msgHandler.setScreename(screenname);
		msgHandler.setUsericon(usericon);
		// The topic id and sid are joined with a comma, so topic "12" with sid "7" is passed as
		// "12,7".
		msgHandler.start(this, touser_id, sessionid, initHelper.get(InitHelper.TOPICID)+","+sid,view,tomid);
	}
	
	void getUserId(){
		// Same receiver lookup as in startRecord, without starting a recording.
		if(touser_id == null || touser_id.length() == 0){
			for(Msg msg : list){
				if(!msg.getFromw().equals("") && !msg.getFromw().equals(initHelper.get(InitHelper.USERID))){
					touser_id = msg.getFromw();
					break;
				}
			}
			if(touser_id == null){
				touser_id = "";
			}
		}else{
			return;
		}
	}

	
	protected void getMsgs(){
		Msg m=new Msg();
		HashMap<String, String> map=new HashMap<String, String>();
		// Messages are selected by session when sessionid is set and by msgid otherwise. Results
		// are appended, so a reload must clear list first, as receiveMessage does.
		if(sessionid != null && !sessionid.equals("")){
			map.put("selection", "sessionid=?");
			map.put("args", sessionid);
		}else{
			map.put("selection", "msgid=?");
			map.put("args", msgid);
		}
		List<Msg> msgs=helper.queryObjList(m,map, false);
		list.addAll(msgs);
		adapter.notifyDataSetChanged();
		// With at least one message, the list scrolls to the last one and the invite header is
		// removed.
		if(adapter.getCount() > 0){
			listview.setSelection(adapter.getCount()-1);
			listview.removeHeaderView(headerView);
		}
	}

	

	EditText et_query;

	void addContentTask(){
		// The request uses the cache type, and getTopicContent calls it only when CacheManager
		// returned an empty string for the same URL.
		Task task = new Task(MessageExpandActivity.this, Urls.getTopicContentBySid(String.valueOf(sid)), "topiccontent", Task.TYPE_GET_STRING_CACHE,
				MyDialog.getInstance().getDialog(context,"正在加载话题内容"));
		MyHandler.putTask(task);
	}
	
	void getTopicContent(){
		CacheManager mCacheManager=CacheManager.getInstance(context);
		// The URL is the cache key. A cached copy is handed to handMsg just like a network reply
		// tagged "topiccontent", with an empty third element because handMsg only dispatches
		// three-element calls.
		String result=mCacheManager.get(Urls.getTopicContentBySid(String.valueOf(sid)));
		if(result.equals("")){
			addContentTask();
		}else{
			handMsg(result,"topiccontent","");
		}
	}

	/**
	 * 刷新对话listview
	 */
	void refreshListView(Msg msg){
		// The new message goes to the end of the list, the adapter is notified, the view scrolls
		// to the bottom, and the invite header is dropped.
		list.add(list.size(),msg);
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount());
		if(adapter.getCount() > 0){
			listview.removeHeaderView(headerView);
		}
	}
	
	/**
	 * 发送消息的task
	 */
	void sendMessage(Msg msg){
		// The message object is posted as the request body and is also written to the local
		// database through replaceMessage.
		Task task=new Task(MessageExpandActivity.this, Urls.postMessageURL(), msg, Task.TYPE_POST_SEARIABLE_OBJ,
				null);
		MyHandler.putTask(task);
		helper.replaceMessage(msg);
	}
	
	void handTopicContent(String result){
		contents.addAll(JsonUtils.string2TopicContent(result));
		adapter_content.notifyDataSetChanged();
	}
	
	void handleMatch(String result){
		// A match reply must be a JSON object with "content" and "profile" objects, and the
		// profile needs icon_url and the content a title. Any other reply shows the failure toast.
		if(!result.equals("") && new JsonParser().parse(result).isJsonObject()){
			JsonObject object_content = new JsonParser().parse(result).getAsJsonObject().get("content").getAsJsonObject();
			JsonObject object_profile = new JsonParser().parse(result).getAsJsonObject().get("profile").getAsJsonObject();
			if(object_profile.has("icon_url") && object_content.has("title")){
				adapter_content.setIcons(initHelper.getMyIcon(), object_profile.get("icon_url").getAsString());
				getActivity().setTitle("和"+object_profile.get("screen_name").getAsString()+"练习中");
				// The nested "content" value is turned back into a JSON string for the same parser
				// used for topic content.
				contents.addAll(JsonUtils.string2TopicContent(object_content.get("content").toString()));
				adapter_content.notifyDataSetChanged();
				// A successful match replaces sid, partner, icon, screen name, tomid and title,
				// and starts a new session id, so startRecord then targets the matched user.
				sid=object_content.get("pid").getAsString();
				touser_id = object_profile.get("user_id").getAsString();
				sessionid = new Utils().getUUID();
				usericon = object_profile.get("icon_url").getAsString();
				screenname = object_profile.get("screen_name").getAsString();
				tomid = object_profile.get("mid").getAsString();
				application = (MyApplication) getActivity().getApplication();
				contenttitle = object_content.get("title").getAsString();
				return;
			}
		}
		Toast.makeText(context, "获取信息失败！", Toast.LENGTH_SHORT).show();
	}
	
	void handleMsgsend(String result,String tag){
		// A "200" code means the post succeeded: the reply's message field carries the message id
		// to mark with status 2, and attach, when it parses as a profile, identifies the receiver.
		HttpResultSet rs = JsonUtils.getPosterResult(result.toString());
		if (rs != null && rs.getCode().equals("200")) {
			Profile profile = JsonUtils.string2Profile(rs.getAttach());
			if (profile != null) {
				handleMessageSendStatus(rs.getMessage(),profile,2);
				helper.replaceProfiles(profile.getMid(), rs.getAttach(),
						"1", profile.getLast_update(),initHelper.getTopicid());
				// msgHandler is null once onDestroy has run, hence the check.
				if (msgHandler != null) {
					msgHandler.setTow(profile.getUser_id());
				}
			} else {
				handleMessageSendStatus(rs.getMessage(), null,2);
			}
		} else {
			// On failure the request tag is used as the message id, and that row is marked with
			// status -1.
			handleMessageSendStatus(tag, null,-1);
		}
	}
	
	void handleSample(String result){
		JsonElement element = new JsonParser().parse(result);
		// Only a non-empty JSON array is appended; anything else leaves the sample list unchanged.
		if(!element.isJsonNull() && element.isJsonArray() && element.getAsJsonArray().size() > 0){
			array_sample.addAll(element.getAsJsonArray());
			adapter_sample.notifyDataSetChanged();
		}
	}

	@Override
	public void handMsg(Object... obj) {
		// Every reply hides the topic progress bar first, including the one shown by
		// startResearch.
		hiddenProgressBar();
		String result=obj[0].toString();
		obj[2].toString();
		// Replies are dispatched by the tag in obj[1]: "topiccontent", "getspk" (a downloaded file
		// path to play), "match" and "sample". Any other tag is treated as the result of a message
		// post.
		if(result!=null && obj.length == 3){
			if (obj[1].equals("topiccontent")){
				handTopicContent(result.toString());
			}
			else if(obj[1].equals("getspk")){
				String path=result.toString();
				VoicePlayer.getInstance().play(path);
			} else if(obj[1].equals("match")){
				handleMatch(result);
			} else if (obj[1].equals("sample")){
				handleSample(obj[0].toString());
			}
			else{
				handleMsgsend(obj[0].toString(),obj[1].toString());
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * 处理消息已发送状态
	 */
	void handleMessageSendStatus(String msgid,Profile profile,int sendstatus){
		// Status values passed here are 2 for a confirmed send and -1 for a failed one.
		String tablenameString="com_example_mmode_Msg";
		
		// This local sessionid shadows the field; it only holds the session of the matched message
		// for the push update below.
		String sessionid="";
		String userid="";
		
		if (profile!=null) {
			userid=profile.getUser_id();
		}
	
		ContentValues contentValues = new ContentValues();
		contentValues.put("status", sendstatus);
		// Receiver columns are written only when the reply carried a profile with a user id, and
		// that id also becomes touser_id.
		if(!userid.equals("")){
			contentValues.put("tow", userid);
			contentValues.put("tomid", profile.getMid());
			touser_id=userid;
		}
		
		String whereString = "msgid = ?";
		String[] whereValues = new String[]{ msgid };
		helper.update(tablenameString, contentValues, whereString, whereValues);
        updateList(msgid, 0, sendstatus, userid);
        adapter.notifyDataSetChanged();
  		listview.setSelection(adapter.getCount());
		
		// If several messages share the id, the last match in list supplies the session.
		for (Msg m:list) {
			if (m.getMsgid().equals(msgid)) {
				sessionid=m.getSessionid();
			}
		}
		
		if (profile != null) {
			PushMessageHandler.getInstance(context).updateMessageTowById(
					sessionid,userid, profile.getIcon_url(),profile.getScreen_name());
		}
	}
	
	/**
	 * 更新对话listview
	 */
	void updateList(String msgId,int orginalStatus,int newStatus,String tomid ){
		// A null or empty id does nothing. The fourth argument is stored as the tow of each
		// matching message; handleMessageSendStatus passes the receiver's user id there.
		if (msgId==null || msgId.length()<=0) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getMsgid().equals(msgId)) {
				list.get(i).setStatus(newStatus);
				list.get(i).setTow(tomid);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// While paused, the screen keep-on is released and any playing recording is stopped.
		if(msgHandler!=null){	
			msgHandler.releaseScreenKeep();
		}
		if(rec!=null && rec.isPlayed()){
			rec.stopPlay();
		}

		// Unregistering with the same sessionid used in onResume stops pushes for this session
		// from reaching receiveMessage while paused.
		if(sessionid != null && !sessionid.equals("")){
			MyReceiver.unRegisterCallbackListener(sessionid);
			XgpushReceiver.unRegisterCallbackListener(sessionid);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		msgHandler.screenKeepOn();
		// Both push receivers deliver messages for this session to receiveMessage through the
		// callback registered here.
		if(sessionid != null && !sessionid.equals("")){
			MyReceiver.registerCallbackListener(this,sessionid);
			XgpushReceiver.registerCallbackListener(this,sessionid);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Header clicks invite friends; the other cases open registration or start recording, and
		// start a keyword search.
		switch (v.getId()) {
		case R.id.img_header:
			inviteFriends();
			break;
		case R.id.layout_bottom:
			if(initHelper.getMid().equals("")){
				Intent intent = new Intent(context,RegisterChooseActivity.class);
				((Activity)context).startActivityForResult(intent, REGISTER_REQUEST);
			}else{
				startRecord(v);
			}
			break;
		case R.id.layout_bottom_query:
			startResearch(et_query.getText().toString());
			break;
		default:
			break;
		}
	}
	
	void inviteFriends(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Shares the invitation text through the system chooser with any app that accepts plain
		// text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.yaoqinghuayu));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, context.getString(R.string.yaoqinghaoyou)));
	}
	
	void startResearch(String keyword){
		// The search reply returns to handMsg, which hides the progress bar shown here.
		Task task=new Task(this, Urls.getResearchURL(keyword),null, Task.TYPE_GET_STRING_CACHE,
				null);
		MyHandler.putTask(task);
		showProgressBar();
	}
	
	void showProgressBar(){
		// The null check avoids touching the bar before initView has found it.
		if (pbar_topic != null) {
			if (pbar_topic.getVisibility() == View.INVISIBLE) {
				pbar_topic.setVisibility(View.VISIBLE);
			}
		}
	}
	
	void hiddenProgressBar(){
		if (pbar_topic != null) {
			if (pbar_topic.getVisibility() == View.VISIBLE) {
				pbar_topic.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void send(Msg msg) {
		// SenderCallback entry point: the message is posted and stored, then shown in the list at
		// once.
		sendMessage(msg);
		refreshListView(msg);
	}

	@Override
	public void voiceload(String url) {
		spkLoadTask(url);
	}
	
	void spkLoadTask(String url){
		// Only http URLs are fetched. The cache file is named by the MD5 of the URL, so a repeated
		// request plays the saved file instead of downloading it again.
		if (url.startsWith("http")) {
			String filepath = Constant.VOICE_CACHE_FOLDER+"/"+MD5Util.getMD5String(url);
			File file = new File(filepath);
			if (file.exists()) {
				VoicePlayer.getInstance().play(filepath);
			} else {
				// The "getspk" reply is handled in handMsg, which plays the returned path.
				Task task = new Task(this, url,
						"getspk", Task.TYPE_GET_SPK_CACHE, null);
				MyHandler.putTask(task);
				Toast.makeText(context, "开始下载音频", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(context, "暂时还没有录音文件！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void queryWord(String[] words) {
		queryBarHelper.showMatchWord(words);
	}

	boolean isProloadRemove=false;

	@Override
	public void receiveMessage(Msg msg) {
		// A null message means reload: the list is cleared and read again from the database.
		// Otherwise only messages of the current session are appended.
		if(msg ==null){
			list.clear();
			getMsgs();
		}else{
			if(msg.getSessionid().equals(sessionid)){
				list.add(msg);
				adapter.notifyDataSetChanged();
				if(adapter.getCount() > 0){
					listview.removeHeaderView(headerView);
				}
			}
		}
	}

	TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

			InfoPrinter.printLog("start:" + start + "_before:" + before
					+ "_count:" + count);

			// start is the offset of the change. Edits at offset 0, such as the first character or
			// a full replacement, collapse the suggestions; typing "b" after "a" lands at offset 1
			// and looks up "ab".
			if (start != 0) {
				queryBarHelper.afterTextChanged(s.toString());

			} else {
				queryBarHelper.collapseRecommendList();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	
	public void sendMessageOnAcitityResult(Intent data){
		// The pending message is fetched from MessageHandler by the returned user id, given the
		// returned tomid, and then sent like any recorded message.
		Msg sentMsg = msgHandler.getMsg(data.getStringExtra("user_id"));
		touser_id=sentMsg.getTow();
		data.getStringExtra("screenname");
		String _tomid = data.getStringExtra("tomid");
		data.getStringExtra("user_icon");
		sentMsg.setTomid(_tomid);
		send(sentMsg);
	}
	
	public void registerOnActivityResult(Intent data){
		// A null intent counts as a failed registration. Otherwise the button is set to its
		// recording state and recording starts, as a click would.
		if (data == null) {
			Toast.makeText(context, getString(R.string.weibozhuceshibai),
					Toast.LENGTH_SHORT).show();
		}else{
			tv_recordstate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			layout_record.setTag("1");
			startRecord(layout_record);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only failures are handled here, each with a toast; the result is then passed to the base
		// class.
		if (requestCode == MessageHandler.CODE_SELECT_USERID) {
			if (data == null) {
				Toast.makeText(context, getString(R.string.huoquziliaoshibai),
						Toast.LENGTH_SHORT).show();
			}
		}else if(requestCode == REGISTER_REQUEST){
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(context, getString(R.string.weibozhuceshibai),
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void slideClick() {
			pager.setCurrentItem(0);;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A single-option dialog offers to download the long-pressed row's recording. The row
		// object passed as the last argument comes back in the callback, and its spk URL goes
		// through spkLoadTask.
		List<String> strings = new ArrayList<String>();
		strings.add("下载录音");
		MyDialog.getInstance().getListDialog(context, strings, "选择操作方式",new MyDialog.MyDialogCallback() {
			
			@Override
			public void onListDialogItemClick(int position, Object object) {
				if (object != null) {
					TopicContent table = (TopicContent) object;
					spkLoadTask(table.getSpk());
				}
			}
		}, parent.getItemAtPosition(position));
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
