/*
 * Handles push-service events: a successful registration stores the push token and posts device
 * details, and each incoming text message is routed by its content prefix either to a server fetch
 * or to a system notification. Every network Task is created with this instance as its handler, so
 * results come back through handMsg, which routes them by tag and key. Fetched messages are saved,
 * announced to the registered callbacks and followed by a voice download whose result updates the
 * saved message. The static callbacks map, keyed by session id, is shared by all instances and
 * decides whether a notification is posted. The context field is set by the event methods and read
 * by the result handlers.
 */
package com.example.push_sns;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.PushItem;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.MyReceiver;
import com.telvafen.main.PushMessageActivity;
import com.telvafen.main.R;
import com.telvafen.main.VOAExpandActivity;
import com.solbefen.base.MyReceiverHandler;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.NotificationHelper;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XgpushReceiver extends XGPushBaseReceiver implements
		InterfaceHandler {

	/**
	 * Static and keyed by session id, so one callback per session across all receiver instances;
	 * the key "messagelist" is treated specially by handleMsgLoad.
	 */
	static Map<String, MyReceiver.ReceiverCallback> callbacks = new HashMap<String, MyReceiver.ReceiverCallback>();

	@Override
	public void onDeleteTagResult(Context arg0, int arg1, String arg2) {
	}

	/**
	 * Set by onRegisterResult, onTextMessage and getScreenNameByUserId; handleMsgLoad and
	 * handleSndLoad use it, so a result arriving before any event would see null.
	 */
	Context context;

	@Override
	public void onNotifactionClickedResult(Context arg0,
			XGPushClickedResult arg1) {
	}

	@Override
	public void onNotifactionShowedResult(Context arg0, XGPushShowedResult arg1) {
	}

	/**
	 * Push token from a successful registration; sent as user_id by registerDevice and saved by
	 * handleRegister.
	 */
	String userid = "";
	DBHelper helper;

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		// Null context or result ends the call before any state is touched.
		if (context == null || message == null) {
			return;
		}
		this.context = context;
		String text = "";
		// Error code 0 means success: the token is kept first because registerDevice reads it.
		if (errorCode == 0) {
			text = message + "注册成功";
			userid = message.getToken();
			registerDevice(context);
		} else {
			text = message + "注册失败，错误码：" + errorCode;
			Toast.makeText(context, "亲，推送服务注册失败，请您退出口语圈后重新打开",
					Toast.LENGTH_SHORT).show();
		}

		Log.d("tag", text);

	}

	@Override
	public void onSetTagResult(Context arg0, int arg1, String arg2) {

	}

	@Override
	public void onUnregisterResult(Context arg0, int arg1) {
	}

	List<Msg> messages = new ArrayList<Msg>();

	// 推送消息到来
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		this.context = context;

		// Prefixes are stripped by their length, for example "mid123" gives "123" and "pushid7"
		// gives "7". Each fetch runs only when the stored mid is non-empty.
		if (message.getContent().startsWith("tomid")) {
			if (!InitHelper.getInstance(context).getMid().equals("")) {
				this.getMessageByMid(message.getContent().substring(5));
			}
		} else if (message.getContent().startsWith("mid")) {
			if (!InitHelper.getInstance(context).getMid().equals("")) {
				new MyReceiverHandler(context).getPushMsgByMid(message
						.getContent().substring(3));
			}
		} else if (message.getContent().startsWith("pushid")) {
			if (!InitHelper.getInstance(context).getMid().equals("")) {
				new MyReceiverHandler(context).getPushMsgById(message
						.getContent().substring(6));
			}
		} else {

			// Any other content may carry custom JSON with an "id" field; without it the id is "".
			String customContent = message.getCustomContent();
			String id = "";
			if (customContent != null && !customContent.trim().equals("")) {
				// The parse assumes customContent is a JSON object; a null or absent "id" leaves
				// id as "".
				JsonObject object = new JsonParser().parse(
						customContent).getAsJsonObject();
				if (object.has("id") && !object.get("id").isJsonNull()) {
					id = object.get("id").getAsString();
				}
			}
			showNotify(message.getTitle(), message.getContent(),
					context, id);
		}
	}

	public void getMessageByMid(String mid) {
		// The "getmsg" string is what handMsg matches to send the result to handleMsgLoad.
		Task task = new Task(this, Urls.getMessageByUserid(mid), "getmsg", Task.TYPE_GET_STRING_NOCACHE,
				null);
		MyHandler.putTask(task);
	}

	/**
	 * Must run after userid is set. The result is recognised in handMsg by the MD5 of this same
	 * URL.
	 */
	void registerDevice(Context context) {

		PackageInfo info = Utils.getAppInfo(context);

		String devicename = android.os.Build.MODEL;
		String versionname = info.versionName;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appversion", versionname);
		params.put("deviceversion", Build.VERSION.SDK);
		params.put("devicename", devicename);
		params.put("user_id", this.userid);
		params.put("channel_id", "");
		params.put("platform", "1");
		params.put("topicid", InitHelper.getInstance(context).get(InitHelper.TOPICID));

		Task task = new Task(this, Urls.postDeviceinfoURL(), params, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);

	}

	/**
	 * Posts the full profile with the current topic id and time; the response is handled by
	 * handMsg like other results.
	 */
	void updateProfileTask(Profile profile) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("user_id", profile.getUser_id());
		hashMap.put("user_name", profile.getUser_name());
		hashMap.put("screen_name", profile.getScreen_name());
		hashMap.put("user_tag", InitHelper.getInstance().getTopicid());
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

		Task task = new Task(this, Urls.postProfileURL(), hashMap, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);

	}

	protected void handleRegister(String content) {

		try {
			// The code is compared as the string "200"; a missing key throws JSONException and is
			// only printed.
			if (new JSONObject(content).getString("code").equals("200")) {
				InitHelper.getInstance().put(InitHelper.USERID, userid);// xgpush userid
				InitHelper.getInstance().put("xgpush4", "1");
				if (!InitHelper.getInstance().get(InitHelper.PROFILESTRING)
						.equals("")) {
					Profile profile = JsonUtils.string2Profile(InitHelper
							.getInstance().get(InitHelper.PROFILESTRING));
					// The stored profile is reposted under the new push token so the server links
					// the two.
					profile.setUser_id(this.userid);
					updateProfileTask(profile);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key joins message id and sender mid with "_", which handleSndLoad splits apart.
	 */
	protected void downLoadSndTask(Msg msg) {
		Task task = new Task(this, msg.getVoiceurl(), msg.getMsgid() + "_"
				+ msg.getFrommid(), Task.TYPE_GET_SND_CACHE, null);
		MyHandler.putTask(task);
	}

	/**
	 * frommid carries that joined key, so "42_abc" gives msgid "42" and sender "abc". A non-empty
	 * obj is saved as the voice URL; an empty one marks the message status -1.
	 */
	protected void handleSndLoad(String content, String obj,
			String frommid) {

		String msgid = frommid.split("_")[0];
		String m_frommid = frommid.split("_")[1];
		String sndurl = obj.toString();
		if (!obj.equals("")) {
			new DBHelper(context).updateMsgURLs(sndurl, msgid);
		} else {
			new DBHelper(context).updateMsgStatus(msgid, -1);
		}

		// With no callbacks registered, a system notification for the sender is posted instead.
		if (callbacks != null && !callbacks.isEmpty()) {
			for (Map.Entry<String, MyReceiver.ReceiverCallback> entry : callbacks.entrySet()) {

				entry.getValue().receiveMessage(null);
			}
		} else {
			notificationManager(context, m_frommid);
		}
	}

	protected void handleMsgLoad(String obj) {
		// Replaces the messages field with the parsed list.
		messages = JsonUtils.string2MsgList(obj);

		for (int i = 0; i < messages.size(); i++) {

			Msg msg = messages.get(i);
			msg.getMsgid();
			String frommid = msg.getFrommid();
			msg.setStatus(0);

			new DBHelper(context).replaceMessage(msg);

			InfoPrinter.printLog(msg.toString());
			// The topic id must contain a comma; its second part is used, so "a,b" gives "b".
			PushItem pushItem = new PushItem("", msg.getCreatetime(),
					msg.getSessionid(), "", "", msg.getTopicid().split(",")[1],
					msg.getFromw(), msg.getFrommid());
			pushItem.setStatus(1);
			pushItem.setDuration(msg.getDuration());
			PushMessageHandler.getInstance(context).addNewMessage(pushItem,
					true);
			// With no callbacks, nothing is posted here; the later voice result in handleSndLoad
			// posts it instead.
			if (callbacks != null && !callbacks.isEmpty()) {
				boolean notify = false;
				for (Map.Entry<String, MyReceiver.ReceiverCallback> entry : callbacks
						.entrySet()) {

					// One notification is posted when any listener is neither on this session
					// nor the message list.
					if (!msg.getSessionid().equals(entry.getKey())
							&& !entry.getKey().equals("messagelist")) {
						notify = true;
					}
					if (entry.getValue() != null)
						entry.getValue().receiveMessage(null);
				}
				if (notify)
					notificationManager(context, frommid);

			}

			// The voice download is queued after the message is saved, so handleSndLoad's update
			// finds the row.
			downLoadSndTask(msg);
		}
	}

	@Override
	public void handMsg(Object... obj) {
		String content = "";
		if (obj[0] == null) {
			content = "";
		} else {
			content = obj[0].toString();
		}
		String tag = obj[1].toString();
		String frommid = obj[2].toString();
		if (tag.equals("getmsg")) {
			handleMsgLoad(content);
		} else if (frommid
				.equals(MD5Util.getMD5String(Urls.postDeviceinfoURL()))) {
			handleRegister(content);
		} else if (tag.contains("_")) {
			handleSndLoad(content, tag, frommid);
		}

	}

	/**
	 * Looks up the cached profile JSON by user id; returns "" when it does not parse to a profile.
	 */
	private String getScreenNameByUserId(String userid, Context context) {
		helper = new DBHelper(context);
		this.context = context;
		String object = helper.queryStringFromKeyValue("profile", userid);
		Profile profile = JsonUtils.string2Profile(object);
		if (profile != null) {
			return profile.getScreen_name();
		} else {
			return "";
		}

	}

	// 注册回调
	public static void registerCallbackListener(
			MyReceiver.ReceiverCallback receiverCallback, String sessionid) {
		// A second registration for the same session id replaces the earlier callback.
		callbacks.put(sessionid, receiverCallback);
	}

	// 注销回调
	public static void unRegisterCallbackListener(String sessionid) {
		if (callbacks.containsKey(sessionid)) {
			callbacks.remove(sessionid);
		}
	}

	/**
	 * The notification id is always 1, so each new one replaces the last. The intent always
	 * carries an empty id.
	 */
	protected void notificationManager(Context context, String frommid) {
		String appname = context.getString(R.string.app_name);
		String id = "";

		String nickname = getScreenNameByUserId(frommid, context);
		// Falls back to a generic title string when the sender has no cached screen name.
		if (nickname.equals("")) {
			nickname = context.getString(R.string.xinduihua);
		}
		String tickertxt = nickname + "的新消息";

		NotificationManager nmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, PushMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("where", "where");
		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon))
				.setTicker(tickertxt)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(p_intent).setContentTitle(appname)
				.setContentText(tickertxt).setAutoCancel(true);
		nmanager.notify(1, builder.getNotification());

	}

	/**
	 * The push title and content become the notification text, and the custom-content id goes into
	 * the extras for VOAExpandActivity.
	 */
	protected void showNotify(String appname, String tickertxt,
			Context context, String id) {

		Bundle extras = new Bundle();
		extras.putString("id", id);

		new NotificationHelper(context).showNotify(appname, tickertxt, extras,
				1, new Intent(context, VOAExpandActivity.class));

	}

}
