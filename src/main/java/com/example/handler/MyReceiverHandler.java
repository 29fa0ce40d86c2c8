/*
 * Singleton InterfaceHandler that turns network replies into DBHelper<Msg> updates. The request
 * builders queue Tasks whose tags or types match the branches in handMsg. A null first argument
 * marks a voice download (type 3) and goes to handleSnd; otherwise the tag picks profile or
 * message handling. It keeps the first Context it was given.
 */
package com.example.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.Toast;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.mmode.Users;
import com.example.sql.DBHelper;
import com.telvafen.main.MessageListActivity;
import com.telvafen.main.R;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;

public class MyReceiverHandler implements InterfaceHandler {

	String userid = "";
	String channelid = "";
	Context context;

	/**
	 * Double-checked locking on a volatile field yields one instance. The Context from the first
	 * call is kept, and later contexts are ignored.
	 */
	private static volatile MyReceiverHandler instance;

	DBHelper<Msg> helper;

	private MyReceiverHandler(Context context) {
		super();
		this.context = context;
		helper = new DBHelper<Msg>(context);
	}

	public static MyReceiverHandler getInstance(Context _context) {
		if (instance == null) {
			synchronized (MyReceiverHandler.class) {
				if (instance == null) {
					instance = new MyReceiverHandler(_context);
				}
			}
		}
		return instance;
	}

	public void handleReceiverMessage(Context context, Intent intent) {
	}

	private void handleBind(String result) {
	}

	private void handleMessage(String result) {
	}

	private void handleUnbind(String result) {

	}

	private void handleUserPost(String result) {
		// Stores the userid and channelid fields under InitHelper keys "1" and "2";
		// MessageHandler.sendMsg reads "1" as the sender id.
		InitHelper.getInstance(context).put("1", userid);
		InitHelper.getInstance(context).put("2", channelid);
		Toast.makeText(context, "绑定推送成功", 1).show();
	}

	private void handleSnd(String result, String msgid) {
		// An empty reply marks the download as failed with status -1. Otherwise the reply is
		// recorded as the message's URLs.
		if (result.length() == 0) {
			helper.updateMsgStatus(msgid, -1);
		} else
			helper.updateMsgURLs(result, msgid);

	}

	private void handleProfile(String result) {
		// Empty replies are skipped. The raw JSON is stored keyed by the parsed profile's user id.
		if (!result.equals("")) {
			Profile profile = JsonUtils.string2Profile(result);
			helper.insertKeyValue("profile", profile.getUser_id(), result);
		}
	}
	
	private void sendNotification(Context context , String message)
	{
		String title = context.getString(R.string.app_name);
		String content = "您有的对话信息！";
		String id = "";
		NotificationManager nmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MessageListActivity.class);
		// NEW_TASK is required because the context passed in need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", id);

		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent,
				0);

		Notification mnotify = new Notification();
		mnotify.icon = R.drawable.icon;
		mnotify.tickerText = message;
		mnotify.defaults = Notification.DEFAULT_SOUND;
		mnotify.setLatestEventInfo(context, title, content, p_intent);
		mnotify.flags = Notification.FLAG_AUTO_CANCEL;
		// The fixed id 1 makes each new notification replace the previous one.
		nmanager.notify(1, mnotify);
	}

	private boolean addMessage() {

		return false;
	}
	
	private void addGetMessagesByUserid(String userid) {
		// The "getmessages" tag comes back as objs[1] and routes the reply to handleMessage.
		Task task = new Task(MyReceiverHandler.this,
				Urls.getMessageByUserid(userid),
				"getmessages", 0, null);
		MyHandler.putTask(task);
	}

	private void addSndLoadTask(Msg msg) {
		// Type 3 with the message id as params makes MyAsyncTask call handMsg(null, result,
		// msgid), which ends in handleSnd.
		Task task = new Task(MyReceiverHandler.this, msg.getVoiceurl(),
				msg.getMsgid(), 3, null);
		MyHandler.putTask(task);
	}

	private void postUserTask(String userid, String channelid) {
		PackageInfo info = Utils.getAppInfo(context);
		String deviceinfo = Build.FINGERPRINT;
		String versionname = info.versionName;
		Users users = new Users(userid, channelid, deviceinfo, versionname, "2");
		Task task = new Task(MyReceiverHandler.this, Urls.postUserURL(),
				users, 6, null);
		MyHandler.putTask(task);
	}

	private void getProfileByUserid(String userid) {
		Task task = new Task(MyReceiverHandler.this,
				Urls.getProfileByUserid(userid), "getprofile",
				0, null);
		MyHandler.putTask(task);
	}

	@Override
	public void handMsg(Object... objs) {
		// For type 0 replies, objs[2] holds the URL's MD5, which these branches do not use.
		if (objs[0] != null) {

			String result = objs[0].toString();
			String tag = objs[1].toString();
			String msgid = objs[2].toString();
			if (tag.equals("getprofile")) {
				handleProfile(result);
			} else if (tag.equals("getmessages")) {
				handleMessage(result);

			} else if (tag.equals("")) {
			}
		}else{
			// For type 3, objs[1] is the downloaded result and objs[2] the message id passed as
			// params.
			handleSnd(objs[1].toString(), objs[2].toString());
		}

	}

}
