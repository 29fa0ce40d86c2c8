/*
 * Base activity that hosts fragments in one frame, keeps a bound chat service and hands its
 * messages to a listener, and forwards activity results, resume events and key presses to single
 * registered callbacks. onCreate binds the service and stores a chat listener before the
 * connection exists, so onServiceConnected applies the stored listener once the binder arrives.
 * onPause takes the listener off the service and onResume puts the stored one back, so messages
 * reach only the visible activity. onDestroy unbinds. Two image-loader option sets give round and
 * square-cornered images.
 */
package com.telvafen.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.example.myclass.MyDialog;
import com.example.push_listener.OnKeyDownClickListener;
import com.example.push_listener.OnResumeListener;
import com.example.service.ChatService;
import com.google.gson.JsonObject;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.InitHelper;
import com.main.utils.JsonParseUtils;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

public class ChildFragmentActivity extends FragmentActivity {

	ActivityResultCallback activityResultCallback;

	OnResumeListener onResumeListener;
	
	private OnKeyDownClickListener mBackPressListener;

	private ChatService chatService;
	private ChatService.ChatListener mChatListener;

	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The cast works only when the service returns its LocalBinder, which requires it to
			// run in this process.
			chatService = ((ChatService.LocalBinder) iBinder).getService();
			if (chatService != null) {
				// A listener set before the connection was made is only stored in the field, so it
				// is applied here.
				chatService.setChatListener(mChatListener);
			}
		}
	};
	DisplayImageOptions options,options_normal;
	ImageLoader imageLoader;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindChatService();
		addChatListener();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainfragment);

		// Only on a fresh start; after recreation the fragment manager restores the fragments
		// already added, and adding again would stack duplicates.
		if (savedInstanceState == null) addInitialFragment();
		
		imageLoader=ImageLoader.getInstance();
		// A radius of 360 dp converted to pixels exceeds half the size of typical thumbnails, so
		// they appear as circles.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round)
		.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(360))).bitmapConfig(Bitmap.Config.RGB_565)
				.build();// 构建完成
		// A radius of zero leaves corners square while sharing the same memory and disc caching.
		options_normal = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon)
		.showImageForEmptyUri(R.drawable.defaulticon)
		.showImageOnFail(R.drawable.defaulticon)
		.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(new Utils(this).dip2px(0))).bitmapConfig(Bitmap.Config.RGB_565)
		.build();// 构建完成
	}

	/**
	 * 如果Extras有key为classname,则加载该Fragment
	 */
	protected void addInitialFragment() {

		// All extras, including classname itself, become the fragment's arguments.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("classname")) {
			String classname = getIntent().getExtras().getString("classname");
			try {
				// The class needs a public no-argument constructor; reflection failures are only
				// printed, leaving the frame empty.
				Fragment fragment = (Fragment) Class.forName(classname).newInstance();
				fragment.setArguments(getIntent().getExtras());
				replaceFragment(fragment, classname);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加入新的Fragment并加入到backStack
	 * 
	 * @param fragment
	 * @param tag
	 */
	public void addFragmentBackstack(Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.frame, fragment);
		// The tag names the back-stack entry, so back removes this fragment and shows the one
		// beneath.
		ft.addToBackStack(tag);
		ft.commit();
	}

	/**
	 * Adds the fragment over whatever the frame holds without a back-stack entry, so back does not
	 * pop it on its own; the tag is not passed to the transaction.
	 */
	public void replaceFragment(Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.frame, fragment);
		ft.commit();
	}
	
	/**
	 * 加载图片,注意防止重复加载相同图片
	 * 
	 * @param imgUrl
	 * @param img
	 */
	public void loadImage(String imgUrl, final ImageView img) {
		imageLoader.displayImage(imgUrl, img, options_normal);
	}
	
	/**
	 * 加载图片，注意防止重复加载相同图片
	 * @param imgUrl
	 * @param img
	 * @param list 加载监听
	 */
	public void loadImage(String imgUrl, final ImageView img,ImageLoadingListener list){
		imageLoader.displayImage(imgUrl,img,options_normal,list);
	}
	
	/**
	 * 加载圆形图片,注意防止重复加载相同图片
	 * 
	 * @param imgUrl
	 * @param img
	 */
	public void loadRoundImage(String imgUrl, final ImageView img) {
		imageLoader.displayImage(imgUrl, img, options);
	}
	
	public interface ActivityResultCallback{
		public void activityResultBack(int requestCode, int resultCode, Intent data);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only one callback is held; a later addActivityResultCallback replaces the earlier one.
		if (activityResultCallback != null)
			activityResultCallback.activityResultBack(requestCode, resultCode, data);
	}
	public void addActivityResultCallback(ActivityResultCallback callback){
		this.activityResultCallback = callback;
	}

	void bindChatService() {
		// The implicit action is limited to this app's package so the bind resolves only to its
		// own service.
		Intent it = new Intent("com.solbefen.main.CHAT_ACTION").setPackage(getPackageName());
		bindService(it, connection, Context.BIND_AUTO_CREATE);
	}

	void unBindService() {
		unbindService(connection);
	}

	public void setChatListener(ChatService.ChatListener _listener) {
		// Stored so onServiceConnected and onResume can apply it again.
		mChatListener = _listener;
		if (chatService != null) {
			chatService.setChatListener(_listener);
		}
	}

	public void removeChatListener() {
		if (chatService != null) {
			// The field is kept, which lets onResume restore the same listener.
			chatService.removeChatListener();
		}
	}

	/**
	 * 给每个Fragment加上ChatListener，用于监听大厅练习匹配
	 */
	protected void addChatListener() {
		// This local shadows the field, and setChatListener below copies it into the field.
		ChatService.ChatListener mChatListener = new ChatService.ChatListener() {
			@Override
			public void stateChange(IoSession session, String message, int state) {
				JsonObject jsonObject = new JsonParseUtils(message).getJsonObject();

				// 收到发给自己的练习匹配消息时弹出匹配对话框
				if (jsonObject.has("action") && jsonObject.get("action").getAsInt() == ChatMessageHandler.ACTION_MATCH) {
					String to = jsonObject.get("to").getAsString();
					// Only a match message addressed to the current member id opens the dialog;
					// matches for others are ignored.
					if (to.equals(InitHelper.getInstance().getMid()))
						MyDialog.getInstance().getPracticeMatchDialog(ChildFragmentActivity.this, jsonObject);
				}
			}
		};
		setChatListener(mChatListener);
	}


	public ChatService getChatService() {
		return chatService;
	}

	/**
	 * @param msg
	 *            消息发送
	 */
	public void sendMessage(String msg) {
		// Before the service connects, or after it is lost, the message is dropped silently.
		if (chatService != null)
			chatService.send(msg);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate.
		unBindService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Stops chat messages from opening dialogs over an activity that is not in front.
		removeChatListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reapplies the listener removed in onPause; if the service has not connected yet, only
		// the field is updated.
		setChatListener(mChatListener);
		if (onResumeListener != null)
			onResumeListener.onResume();
	}

	public void addOnKeyDownClickListener(OnKeyDownClickListener _listener) {
		this.mBackPressListener = _listener;
	}

	public void removeOnKeyDownClickListener() {
		mBackPressListener = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume=false;
		if (mBackPressListener != null) {
			// With a listener set, every key, not only back, goes to it with its key code, and the
			// method returns false as if unhandled.
			mBackPressListener.onBack(keyCode);
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	/**
	 * 添加Activity的OnResume方法监听
	 * 
	 * @param _onResume
	 */
	public void addOnresumeListener(OnResumeListener _onResume) {
		// Holds a single listener; a new call replaces the previous one.
		this.onResumeListener = _onResume;
	}

	/**
	 * 移除Activity的OnResume方法监听
	 */
	public void removeResumeListener() {
		onResumeListener = null;
	}

}
