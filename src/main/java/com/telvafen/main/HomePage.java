/*
 * Hosts the main screen: a two-page ViewPager of fragments with a sliding tab indicator, header
 * buttons, an overflow popup menu and a user avatar. onCreate binds ChatService, builds the views
 * and pages, queues HTTP tasks through MyHandler for the user record and the push-message count,
 * and starts the push manager. The chat listener lives in a field so that binding order does not
 * matter: setChatListener stores it and applies it if the service is bound, and onServiceConnected
 * applies it otherwise. onPause removes the listener and onResume reinstalls it. Fragments call
 * back through public hooks for image loading, page-change listeners, activity results and chat
 * messaging.
 */
package com.telvafen.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.service.ChatService;
import com.google.gson.JsonObject;
import com.telvafen.fragments.ChatSettingFragment;
import com.telvafen.fragments.FaxianFragment;
import com.telvafen.fragments.SenseListFragment;
import com.telvafen.fragments.UserProfileFragment;
import com.solbefen.base.MyReceiverHandler;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.ApkDownloadHelper;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class HomePage extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Fragments shown by the pager, in page order; FragmentAdapter reads this list directly, so it
	 * must be filled before the adapter is set.
	 */
	List<Fragment> mFragments=new ArrayList<Fragment>();
	FragmentPagerAdapter mAdapter;
	/**
	 * Page last reported by onPageSelected; onPageScrolled compares it with the scroll position to
	 * tell which way the tab line moves.
	 */
	private int currentIndex;
	private ViewPager viewPager;// 页卡内容
	private ImageView tabline;// 动画图片

	/**
	 * Set by initTabLineWidth; onPageScrolled treats a quarter of it as one tab slot.
	 */
	private int screenWidth = 0;// 屏幕宽度
	
	/**
	 * Listeners keyed by page index as a string, e.g. "0"; a second listener for the same key
	 * replaces the first.
	 */
	HashMap<String, PageChangeListener> pagechangeListeners=new HashMap<String,HomePage.PageChangeListener>();
	
	TextView btn_back;
	RadioGroup rgp;
	RadioButton rbtn_1,rbtn_2 ;
	ImageView img;
	TextView tv_tab_1,tv_tab_2,tv_tab_3,tv_tab_4;
	PopupWindow mPopupWindow ;
	ImageButton  ibtn_next,ibtn_message,ibtn_start;
	/**
	 * Compared in onResume against the stored icon URL to decide whether the avatar must be
	 * reloaded.
	 */
	String myiconurl="";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_homepage);
		// Binding is asynchronous; the listener set later by addChatListener is kept in
		// mChatListener and attached in onServiceConnected if the service is not connected yet.
		bindChatService();
		initView();
		// Both initTabLineWidth and initPages use views found by initView (tabline, viewPager), so
		// they must follow it.
		initTabLineWidth();
		initPages();
		putUsersTask();
		// Runs before options is assigned below, which is why setImageOfIcon builds its own round
		// options.
		setImageOfIcon();
		initPushSystem();
		getPushMessage();
		// Fetches pending push messages by mid only when a mid is stored.
		if(!InitHelper.getInstance(this).getMid().equals("")){
			new MyReceiverHandler(this).getPushMsgByMid(InitHelper.getInstance().getMid());
		}
		// These fields back loadImage and loadRoundImage, so those helpers work only after
		// onCreate reaches this point.
		imageLoader=ImageLoader.getInstance();
		// The displayer's corner radius comes from dip2px(360), which rounds avatars;
		// options_normal passes dip2px(0), keeping corners square.
		options=new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round)
				.cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(360))).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		options_normal=new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon)
				.cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(0))).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		addChatListener();
		// Asks the update agent to check for a newer build.
		UmengUpdateAgent.update(this);
	}
	
	/**
	 * Queues a cached GET for version info; the handler passes the response text in objs[0] to
	 * ApkDownloadHelper.checkUpdate.
	 */
	public void getVersionCheck(){
		int versionCode=Utils.getAppInfo(this).versionCode;
		Task task = new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				new ApkDownloadHelper(HomePage.this).checkUpdate(objs[0].toString());
			}
		}, Urls.getCheckVersion(), "getloading", Task.TYPE_GET_STRING_CACHE, null);
			MyHandler.putTask(task);
	}
	
	private ChatService chatService;
	
	private ChatService.ChatListener mChatListener;
	
	/**
	 * Casts the binder to ChatService.LocalBinder, so the service must run in this process; on
	 * connect it attaches whatever listener is stored at that moment.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			chatService = ((ChatService.LocalBinder) service).getService();
			if (chatService != null) {
				chatService.setChatListener(mChatListener);
			}
		}
	};

	void bindChatService() {
		Intent service = new Intent("com.solbefen.main.CHAT_ACTION").setPackage(getPackageName());
		bindService(service, connection, Context.BIND_AUTO_CREATE);
	}
	
	void unBindService(){
		unbindService(connection);
	}
	/**
	 * Stores the listener before touching the service so a later connect or onResume can reapply
	 * it; when already bound it is applied at once.
	 */
	public void setChatListener(ChatService.ChatListener _listener) {
		mChatListener=_listener;
		if(chatService!=null){
			chatService.setChatListener(mChatListener);
		}
	}
	/**
	 * 移除当前的ChatListener
	 */
	public void removeChatListener(){
		// Does nothing before the service is bound; mChatListener itself is kept so onResume can
		// restore it.
		if(chatService!=null){
			chatService.removeChatListener();
		}
	}
	
	/**
	 * Shows the practice-match dialog when a message has action ACTION_MATCH and its "to" field
	 * equals this user's mid; other actions and messages without "action" are ignored. The local
	 * variable shadows the field, but setChatListener copies it into the field.
	 */
	protected void addChatListener() {
		ChatService.ChatListener mChatListener=new ChatService.ChatListener() {
			@Override
			public void stateChange(IoSession session, String message, int state) {	
				JsonParseUtils parse = new JsonParseUtils(message);
				JsonObject json=parse.getJsonObject();
				if(json.has("action")){
					int action=json.get("action").getAsInt();
					if (action == ChatMessageHandler.ACTION_MATCH) {
						String mid = json.get("to").getAsString();
						if (mid.equals(InitHelper.getInstance().getMid())) {
							 MyDialog.getInstance().getPracticeMatchDialog(HomePage.this, json);
						}
					}
				}
			}
		};
		setChatListener(mChatListener);
	}
	
	public ChatService getChatService() {
		return chatService;
	}
	
	/**
	 * Calls the service directly, so it may only be used after onServiceConnected has set
	 * chatService.
	 */
	public void sendMessage(String msg) {
		chatService.send(msg);
	}
	
	public ChatService.ChatListener getChatListener() {
		return mChatListener;
	}
	/**
	 * Posts the stored mid to the online-user endpoint; nothing is sent when no mid is stored.
	 */
	protected void addOnlineUser() {
		if (!InitHelper.getInstance().getMid().equals("")) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mid", InitHelper.getInstance().getMid());
			Task task_user = new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... objs) {
					HttpResultSet mResultSet = new HttpResultSet(objs[0].toString());
					mResultSet.getCode().equals("200");
				}
			}, Urls.postAddOnlineUser(), params, Task.TYPE_POST_DATA_PARAMS, null);
			MyHandler.putTask(task_user);
		}

	}
	
	protected void initView() {
		tv_tab_1 = (TextView) findViewById(R.id.tab_tv_1);
		tv_tab_1.setOnClickListener(this);
		tv_tab_2 = (TextView) findViewById(R.id.tab_tv_2);
		tv_tab_2.setOnClickListener(this);
		tv_tab_3 = (TextView) findViewById(R.id.tab_tv_3);
		tv_tab_3.setOnClickListener(this);
		tv_tab_4 = (TextView) findViewById(R.id.tab_tv_4);
		tv_tab_4.setOnClickListener(this);
		btn_back = (TextView) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_more);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.VISIBLE);
		viewPager=(ViewPager) findViewById(R.id.viewpager);
		tabline = (ImageView) findViewById(R.id.tabline);
		img=(ImageView) findViewById(R.id.img);
		img.setOnClickListener(this);
		ibtn_message=(ImageButton) findViewById(R.id.ibtn_message);
		ibtn_message.setOnClickListener(this);
		ibtn_start=(ImageButton) findViewById(R.id.ibtn_start);
		ibtn_start.setOnClickListener(this);
		rgp=(RadioGroup) findViewById(R.id.rgp);
		rgp.setOnCheckedChangeListener(onCheckedChangeListener);
		rbtn_1=(RadioButton) findViewById(R.id.rbtn_1);
		rbtn_2=(RadioButton) findViewById(R.id.rbtn_2);
	}
	
	/**
	 * 初始化frgment
	 */
	private void initPages() {
		// Index 0 is SenseListFragment and index 1 FaxianFragment; this order fixes the indexes
		// used by tabs, radio buttons and page listeners.
		SenseListFragment courseFragment=new SenseListFragment();
		FaxianFragment faxianFragment=new FaxianFragment();
		mFragments.add(courseFragment);
		mFragments.add(faxianFragment);
		mAdapter=new FragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// A limit of 3 exceeds the two pages, so both stay created while switching.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(0);
		// Page changes move the tab line and sync the radio buttons through mOnPageChangeListener.
		viewPager.setOnPageChangeListener(mOnPageChangeListener);
	}
	
	/**
	 * Sends user id, version name and code, topicid and mid; the task is built every time but
	 * queued only when both user_id and mid are non-empty.
	 */
	protected void putUsersTask() {
		PackageInfo info = Utils.getAppInfo(this);
		String versionname = info.versionName;
		int versioncode = info.versionCode;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", InitHelper.getInstance(this).get(InitHelper.USERID));
		params.put("version", versionname);
		params.put("topicid", InitHelper.getInstance(this).get(InitHelper.TOPICID));
		params.put("mid", InitHelper.getInstance(this).get(InitHelper.MID));
		params.put("versioncode", versioncode);
		Task task_user = new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
			}
		}, Urls.postUserURL(), params, Task.TYPE_POST_DATA_PARAMS, null);
		if (!params.get("user_id").equals("")) {
			if(!params.get("mid").equals("")){
				MyHandler.putTask(task_user);
			}
		}

	}
	
	/**
	 * Requests the unread push count for the stored mid without cache; a count above 0, e.g. 3,
	 * highlights the message button, 0 restores the plain icon, and a reply without "counts"
	 * leaves the icon as it is.
	 */
	protected void getPushMessage() {
		if(!InitHelper.getInstance(this).getMid().equals("")){
			Task task=new Task(new InterfaceHandler() {
				
				@Override
				public void handMsg(Object... objs) {
					JsonParseUtils parse=new JsonParseUtils(objs[0].toString());
					JsonObject json=parse.getJsonObject();
					if(json.has("counts")){
						int counts=json.get("counts").getAsInt();
						if(counts>0){
							ibtn_message.setImageResource(R.drawable.ic_message_highlight);
						}else{
							ibtn_message.setImageResource(R.drawable.ic_message);
						}
					}
				}
			}, Urls.getPushmessageCount(InitHelper.getInstance(this).getMid()), null, Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}
	}
	/**
	 * Registers with the push manager when no user id or no "xgpush4" value is stored, logging the
	 * token or the failure; the push service is started on every call either way.
	 */
	protected void initPushSystem() {
		if (InitHelper.getInstance(this).get(InitHelper.USERID).equals("")||InitHelper.getInstance(this).get("xgpush4").equals("")) {
			XGPushManager.registerPush(this, new XGIOperateCallback() {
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
		XGPushManager.getServiceStatus(this);
		XGPushManager.startPushService(this);
	}
	
	/**
	 * #77ffffff is white with alpha 0x77, dimming all four tab labels.
	 */
	private void resetTextView() {
		tv_tab_1.setTextColor(Color.parseColor("#77ffffff"));
		tv_tab_2.setTextColor(Color.parseColor("#77ffffff"));
		tv_tab_3.setTextColor(Color.parseColor("#77ffffff"));
		tv_tab_4.setTextColor(Color.parseColor("#77ffffff"));
	}
	
	/**
	 * Skipped when no icon URL is stored, leaving the layout's own image in place.
	 */
	public void setImageOfIcon(){
		if(!InitHelper.getInstance(getApplicationContext()).getMyIcon().equals("")){
			DisplayImageOptions options=new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon_round).showImageForEmptyUri(R.drawable.defaulticon_round).showImageOnFail(R.drawable.defaulticon_round).cacheInMemory(true)
					.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(360))).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(InitHelper.getInstance().getMyIcon(), img,options);
		}
	}
	/**
	 * Sizes the tab line to a quarter of the screen width, e.g. 1080 px gives 270 px;
	 * onPageScrolled shifts it in steps of that width.
	 */
	private void initTabLineWidth(){
		DisplayMetrics dpMetrics = new DisplayMetrics();  
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dpMetrics);  
        screenWidth = dpMetrics.widthPixels;
        ViewGroup.LayoutParams lp = tabline.getLayoutParams();
        lp.width = screenWidth/4;
        tabline.setLayoutParams(lp);
	}
	/**
	 * tv_1 to tv_3 exist only in the popup built by showPopWindow, so mPopupWindow is always set
	 * when toWordList, toVoaList or toSetting dismiss it.
	 */
	@Override
	public void onClick(View v) {
		 if(v.getId()==R.id.btn_back){
			Intent intent =new Intent(this, PushMessageActivity.class);
			startActivity(intent);
		}else if(v.getId()==R.id.tab_tv_1){
			viewPager.setCurrentItem(0);
		}else if(v.getId()==R.id.tab_tv_2){
			viewPager.setCurrentItem(1);
		}else if(v.getId()==R.id.tab_tv_3){
			// The adapter holds two pages, and ViewPager clamps an index of 2 or 3 to the last
			// page.
			viewPager.setCurrentItem(2);
		}else if(v.getId()==R.id.tab_tv_4){
			viewPager.setCurrentItem(3);
		}else if(v.getId()==R.id.ibtn_next){
			showPopWindow();
		}else if(v.getId()==R.id.tv_1){
			toWordList();
		}else if(v.getId()==R.id.tv_2){
			toVoaList();
		}else if(v.getId()==R.id.tv_3){
			toSetting();
		}else if(v.getId()==R.id.ibtn_message){
			Intent intent =new Intent(this, PushMessageActivity.class);
			startActivity(intent);
			// Resets the message button to its plain icon once the message list is opened.
			ibtn_message.setImageResource(R.drawable.ic_message);
		}else if(v.getId()==R.id.img){
			toPointFragment();
		}else if(v.getId()==R.id.ibtn_start){
			startNewChat();
		}
	}
	
	/**
	 * 前往VOA列表界面
	 */
	protected void toVoaList() {
		Intent intent =new Intent(this, VOAList.class);
		startActivity(intent);
		mPopupWindow.dismiss();
	}
	
	/**
	 * 前往设置界面
	 */
	protected void toSetting() {
		Intent intent =new Intent(this, SetupActivity.class);
		startActivity(intent);
		mPopupWindow.dismiss();
	}
	/**
	 * 前往单词列表界面
	 */
	protected void toWordList() {
		Intent intent =new Intent(this, WordsActivity.class);
		startActivity(intent);
		mPopupWindow.dismiss();
	}
	/**
	 * 前往UserProfileFragment
	 */
	protected void toPointFragment() {
		// Passes the fragment's class name in the "classname" extra; startNewChat does the same
		// for ChatSettingFragment.
		Intent intent =new Intent(this, ChildFragmentActivity.class);
		intent.putExtra("classname", UserProfileFragment.class.getName());
		startActivity(intent);
	}
	/**
	 * 开启新的聊天
	 */
	protected void startNewChat() {
		Intent intent =new Intent(this, ChildFragmentActivity.class);
		intent.putExtra("classname", ChatSettingFragment.class.getName());
		startActivity(intent);
	}

	/**
	 * Time of the last back press that showed the exit toast.
	 */
	long lastBack = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Double press to exit: a press more than 1500 ms after lastBack shows the toast, records
		// the time and returns false without calling super, so default back handling is skipped.
		// Presses at 10000 and 11000 ms differ by 1000, so the second one finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - lastBack > 1500) {
				Toast.makeText(this, getString(R.string.zaicidianjituichu), Toast.LENGTH_SHORT).show();
				lastBack = System.currentTimeMillis();
				return false;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tells the push manager this activity is visible; onStop reports the matching stop.
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		XGPushManager.onActivityStoped(this);
	}
	
	public interface PageChangeListener{
		public void pageChanged(int position);
	}

	/**
	 * Serves the prebuilt fragments from mFragments by index; the count follows the list size,
	 * currently two.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int i) {
			Fragment fragment=null;
			fragment=mFragments.get(i);
			return fragment;
		}
		@Override
		public int getCount() {
			return mFragments.size();
		}
		
	}
	
	/**
	 * The position string must match what onPageSelected builds, e.g. "1" for the second page.
	 */
	public void addViewPagerChangeListener(PageChangeListener listener,String position){
		pagechangeListeners.put(position, listener);
	}

	/**
	 * Radio buttons select pages 0 and 1; onPageSelected checks them back, keeping the pager and
	 * the buttons in step.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId==R.id.rbtn_1){
				viewPager.setCurrentItem(0);
			}else if(checkedId==R.id.rbtn_2){
				viewPager.setCurrentItem(1);
			}
		}
	};
	
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			System.out.println("position:"+position+"  offset:"+positionOffset);
			// The cast requires tabline to sit in a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabline.getLayoutParams();
			// position is the left page of the pair in view, so position equal to currentIndex
			// means moving right and one less means moving left. With a 270 px slot, going from
			// page 0 at offset 0.5 gives 0.5*270 + 0 = 135; from page 1 with position 0 at offset
			// 0.25 gives -0.75*270 + 270 = 67 after truncation.
			if (currentIndex == 0 && position == 0) {// 0->1
				lp.leftMargin = (int) (positionOffset * (screenWidth / 4) + currentIndex	* (screenWidth / 4));
			} else if (currentIndex == 1 && position == 0) {// 1->0
				lp.leftMargin = (int) (-(1 - positionOffset) * (screenWidth / 4) + currentIndex * (screenWidth / 4));
			} else if (currentIndex == 1 && position == 1) {// 1->2
				lp.leftMargin = (int) (positionOffset * (screenWidth / 4)+ currentIndex* (screenWidth / 4));
			} else if (currentIndex == 2 && position == 1) {// 2->1
				lp.leftMargin = (int) (-(1 - positionOffset) * (screenWidth / 4) + currentIndex * (screenWidth / 4));
			} else if (currentIndex == 2 && position == 2) {// 2->3
				lp.leftMargin = (int) (positionOffset * (screenWidth / 4)+ currentIndex* (screenWidth / 4));
			} else if (currentIndex == 3 && position == 2) {// 3->2
				lp.leftMargin = (int) (-(1 - positionOffset) * (screenWidth / 4) + currentIndex * (screenWidth / 4));
			}
			tabline.setLayoutParams(lp);
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageSelected(int position) {
			// Pages 0 and 1 check their radio buttons; pages 2 and 3 brighten their text tabs
			// instead.
			switch (position) {
			case 0:
				rbtn_1.setChecked(true);
				break;
			case 1:
				rbtn_2.setChecked(true);
				break;
			case 2:
				tv_tab_3.setTextColor(Color.parseColor("#ffffff"));
				rbtn_2.setChecked(true);
				break;
			case 3:
				tv_tab_4.setTextColor(Color.parseColor("#ffffff"));
				break;

			default:
				break;
			}
			// Recorded after the UI update so the next onPageScrolled measures from the new page;
			// the listener registered under this index string is then notified.
			currentIndex = position;
			pagechangeListeners.get(position+"").pageChanged(position);
		}

	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// The chat listener is removed while the screen is hidden; onResume puts it back.
		MobclickAgent.onPause(this);
		removeChatListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloads the avatar only when the stored icon URL differs from myiconurl, then reinstalls
		// the chat listener removed in onPause.
		if(!myiconurl.equals(InitHelper.getInstance().getMyIcon())){
			setImageOfIcon();
		}
		setChatListener(mChatListener);
	}
	/**
	 * Builds a new popup on each call and shows it at the top right of the decor view, offset 30
	 * px and 100 px; its three items route their clicks to onClick.
	 */
	protected void showPopWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_popwindow, null);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置空的背景,目的使点击popwindow以外区域，popwindow消失
		mPopupWindow.setOutsideTouchable(true); // 使popupwindow外部可点击，同上面两行代码一起使用
		mPopupWindow.update();
		mPopupWindow.showAtLocation(getWindow().getDecorView(),
				Gravity.RIGHT | Gravity.TOP, 30, 100); 
		TextView tv_1=(TextView) view.findViewById(R.id.tv_1);
		tv_1.setOnClickListener(this);
		TextView tv_2=(TextView) view.findViewById(R.id.tv_2);
		tv_2.setOnClickListener(this);
		TextView tv_3=(TextView) view.findViewById(R.id.tv_3);
		tv_3.setOnClickListener(this);
	}
	
	public interface ActivityResultCallback{
		public void activityResultBack(int requestCode,int resultCode,Intent data);
	}
	
	ActivityResultCallback activityResultCallback;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//界面返回的函数
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the single callback from addActivityResultCallback, so one must
		// be registered first; a later registration replaces it.
		activityResultCallback.activityResultBack(requestCode, resultCode, data);
	}
	
	/**
	 * 设置ActivityResultCallback回调
	 * @param callback
	 */
	public void addActivityResultCallback(ActivityResultCallback callback){
		activityResultCallback=callback;
	}
	
	ImageLoader imageLoader;
	 DisplayImageOptions options;
	 DisplayImageOptions options_normal;
	 
	 /**
	  * Square-cornered load with the default icon as placeholder; the overload below also reports
	  * loading events to the listener.
	  */
	 public void loadImage(String uri,ImageView imageView){
		 imageLoader.displayImage(uri, imageView,options_normal);
	 }
	 
	 public void loadImage(String uri,ImageView imageView,ImageLoadingListener listener){
		 imageLoader.displayImage(uri, imageView,options_normal,listener);
	 }
	 
	 /**
	  * Uses the round options built in onCreate.
	  */
	 public void loadRoundImage(String uri,ImageView imageView){
		 imageLoader.displayImage(uri, imageView,options);
	 }

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, releasing the connection bound in onCreate.
		unBindService();
		super.onDestroy();
	}
}
