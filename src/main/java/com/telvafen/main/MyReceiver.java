/*
 * Handles push events: after binding it registers the device with the server, and it turns
 * incoming messages into stored rows, queue items, notifications and callback calls. onMessage
 * either fetches messages from a sender or stores a friend profile. Server replies and voice
 * downloads both return through handMsg, which stores each message, queues it in
 * PushMessageHandler, notifies registered callbacks and requests its voice file. That download
 * result comes back into handMsg with a null body. The static callbacks map is shared by every
 * instance and is keyed by tag.
 */
package com.telvafen.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.PushItem;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends FrontiaPushMessageReceiver implements InterfaceHandler {
	MyApplication app;
	String userid, channelid, appid;
	int bindTimes = 0;
	String TAG = MyReceiver.class.getSimpleName();
	DBHelper helper = null;
	List<Msg> messages = new ArrayList<Msg>();
	Context context;

	/**
	 * Tags are compared with message session ids; the "messagelist" tag never triggers a
	 * notification.
	 */
	static Map<String, ReceiverCallback> callbacks = new HashMap<String, ReceiverCallback>();

	public MyReceiver() {
		super();
	}

	public MyReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// The ids are kept so handleRegister can save them once the registration reply arrives.
		this.context = context;
		userid = userId;
		channelid = channelId;
		this.appid = appid;
		helper = new DBHelper(context);
		registerDevice();
	}

	@Override
	public void handMsg(Object... objs) {
		// A null body marks a voice download result, whose third element is the tag built in
		// downLoadSndTask.
		if(objs[0] != null){
			try {
			// A reply starting with "{" is a single object such as the registration reply;
			// anything else is parsed as a message list.
			if (objs[0].toString().startsWith("{")) {
				JSONObject object = new JSONObject(objs[0].toString());
				object.getString("code").equals("200");
			} else {
				messages = JsonUtils.string2MsgList(objs[0].toString());
				for(int i = 0; i < messages.size(); i++){
					Msg msg = messages.get(i);
					String frommid =msg.getFrommid();
					msg.setStatus(0);
					new DBHelper(context).replaceMessage(msg);
					// 记录消息
					InfoPrinter.printLog(msg.toString());
					// The topic is the second comma-separated field of topicid, so "a,b" yields
					// "b"; a topicid without a comma throws here.
					PushItem pushItem = new PushItem("", msg.getCreatetime(), 
							msg.getSessionid(), "", "", 
							msg.getTopicid().split(",")[1], msg.getFromw(), 
							msg.getFrommid());
					pushItem.setStatus(1);
					pushItem.setDuration(msg.getDuration());
					PushMessageHandler.getInstance(context).addNewMessage
							(pushItem, true); //加入队列，并且显示
					if(callbacks != null && !callbacks.isEmpty()){
						for (Map.Entry<String, ReceiverCallback> entry : callbacks.entrySet()) {
							// Each registered tag that is neither this session nor "messagelist"
							// calls notificationManager. Two such tags make two calls, but both
							// use notification id 1, so one notification shows.
							if(!msg.getSessionid().equals(entry.getKey()) &&
									!entry.getKey().equals("messagelist")){
								notificationManager(context, frommid);
							}
							if (entry.getValue() != null)
								entry.getValue().receiveMessage(null); // 通知回调收到消息
						}
					}
					// The download result re-enters handMsg through the null-body branch.
					downLoadSndTask(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}else{
			if(objs[1] != null && objs[2] != null){
				// A tag of "42_7" gives msgid "42" and frommid "7".
				String msgid = objs[2].toString().split("_")[0], frommid = objs[2].toString().split("_")[1],
						url = objs[1].toString();
				// A non-empty URL is stored on the message, while an empty one marks its status
				// -1.
				if(!objs[1].equals(""))
					new DBHelper(context).updateMsgURLs(url, msgid);
				else
					new DBHelper(context).updateMsgStatus(msgid, -1);
				// The notification is shown only when no screen has registered a callback.
				if(callbacks != null && !callbacks.isEmpty()){
					for (Map.Entry<String, ReceiverCallback> entry : callbacks.entrySet()) {
						// 通知回调收到消息
						entry.getValue().receiveMessage(null); 
					}
				}else
					notificationManager(context,frommid);
			}
		}
		// 注册返回
		if (objs[2].equals(MD5Util.getMD5String(Urls.postDeviceinfoURL()))) {
			handleRegister(objs[0].toString());
		}
	}

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
		
	}

	@Override
	public void onListTags(Context arg0, int arg1, List<String> arg2, String arg3) {
		
	}

	@Override
	public void onMessage(Context arg0, String arg1, String arg2) {
		 context = arg0;
		 helper = new DBHelper(context);
		// substring(5) drops the five-character prefix, so "tomid123" fetches messages for "123".
		// Nothing is fetched while the local mid is empty.
		if(arg1.startsWith("tomid")){ // 好友有消息了就获取
			if(!InitHelper.getInstance(this.context).getMid().equals(""))
				getMessageByMid(arg1.substring(5));
		}else if(arg1.contains("user_name")){ // 这里有添加好友的信息需要做处理
			// The raw message string is stored as the profile value, keyed by its mid, the key
			// the notifications and conversation lists look profiles up by.
			Profile profile = JsonUtils.string2Profile(arg1);
			if(profile != null){
				// The profile is stored under its mid, with the raw message text as its value.
				String sql = Utils.insertDistinctPrepareString(
						"profile");
				helper.executeStringArgs(sql, new Object[]{
						profile.getMid(), 
						arg1
				});
			}
		}
	}

	@Override
	public void onNotificationClicked(Context arg0, String arg1, String arg2,
			String arg3) {
		
	}

	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
		
	}

	@Override
	public void onUnbind(Context arg0, int arg1, String arg2) {
		
	}

	/**
	 * Saves the bound user and channel ids only when the server answers with code "200".
	 */
	void handleRegister(String result) {
		try {
			JSONObject json = new JSONObject(result);
			String code = json.getString("code");
			if (code.equals("200")) {
				InitHelper.getInstance().put(InitHelper.USERID, userid);
				InitHelper.getInstance().put(InitHelper.CHANNELID, channelid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts app version, SDK level, model, push ids and topic; the reply is handled in handMsg
	 * through handleRegister.
	 */
	void registerDevice() {
		// 取得本地版本相关信息
		PackageInfo pi = Utils.getAppInfo(context);
		String device_name = android.os.Build.MODEL;
		String app_version_name = pi.versionName;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appversion", app_version_name);
		params.put("deviceversion", android.os.Build.VERSION.SDK);// 设备，先用安卓版本号代替
		params.put("devicename", device_name);// 设备名称
		params.put("user_id", userid);
		params.put("channel_id", channelid);
		params.put("platform", "1"); // 1是android
		params.put("topicid", InitHelper.getInstance(context).get(InitHelper.TOPICID));
		Task task = new Task(this, Urls.postDeviceinfoURL(), params,
				Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	void notificationManager(Context context, String userid) {
		// topicid stays empty, so the opened screen always receives an empty "id" extra.
		String title = context.getString(R.string.app_name), topicid = "", screen_name = 
				getScreenNameByUserId(userid, context);
		if(screen_name.equals(""))screen_name = context.getString(R.string.xinduihua);
		String text = screen_name + "的新消息";
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, PushMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", topicid);
		intent.putExtra("where", "where");
		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon)).setTicker(text)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(p_intent).setContentTitle(title)
				.setContentText(text).setAutoCancel(true);
		// The fixed id 1 makes each new notification replace the previous one.
		manager.notify(1, nBuilder.getNotification());
	}
	
	public interface ReceiverCallback {
		public void receiveMessage(Msg message);
	}
	
	/**
	 * Looks up the stored profile JSON by mid and returns "" when none parses, which the caller
	 * replaces with a fallback name.
	 */
	private String getScreenNameByUserId(String mid, Context context){
		helper = new DBHelper(context);
		this.context = context;
		String profileString = helper.queryStringFromKeyValue("profile", mid);
		Profile profile = JsonUtils.string2Profile(profileString);
		if(profile != null){
			return profile.getScreen_name();
		}
		return "";
	}
	
	/**
	 * The tag "msgid_frommid" lets handMsg know which message the downloaded voice belongs to.
	 */
	void downLoadSndTask(Msg message){
		Task task = new Task(this, message.getVoiceurl(), message.getMsgid() + "_" + 
				message.getFrommid(), 
				Task.TYPE_GET_SND_CACHE, null);
		MyHandler.putTask(task);
	}
	
	void getMessageByMsgId(String msgid){
		Task task = new Task(this, Urls.getMessageById(msgid),null,
				Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	public void getMessageByMid(String mid){
		Task task = new Task(this, Urls.getMessageByUserid(mid),null,
				Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	/**
	 * A second registration with the same tag replaces the earlier callback.
	 */
	public static void registerCallbackListener(ReceiverCallback callback, String tag){
		callbacks.put(tag, callback);
	}
	
	public static void unRegisterCallbackListener(String tag){
		if(callbacks.containsKey(tag))
			callbacks.remove(tag);
	}

	
}
