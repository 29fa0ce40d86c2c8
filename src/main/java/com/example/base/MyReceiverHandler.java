/*
 * Turns push messages fetched from server URLs into a system notification that opens
 * PushMessageActivity. getPushMsgByMid and getPushMsgById each queue a Task through MyHandler. The
 * Task's callback parses its first argument as JSON and builds a body from the sender's
 * screen_name and the extras object. It then passes that body to notificationManager with the
 * context stored by the constructor. Every notification is posted under the same id, so a newer
 * one replaces the one already shown.
 */
package com.example.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.example.handler.InterfaceHandler;
import com.example.handler.MyHandler;
import com.example.mmode.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.PushMessageActivity;
import com.telvafen.main.R;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

public class MyReceiverHandler {
	
	String  userid = "";	
	String channelid = "";
	Context context;

	public MyReceiverHandler(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Tapping the notification starts PushMessageActivity with msg_id in the id extra. Request
	 * code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are overwritten by
	 * the latest call.
	 */
	protected void notificationManager(Context context,String message,String title,String msg_id){
		
		NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context,PushMessageActivity.class);
		// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP removes activities
		// above an existing instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id",msg_id);
		intent.putExtra("where", "where");
		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		/** 创建Notification对象，并写入参数  */
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.icon_push)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
		.setTicker(message)
		.setDefaults(Notification.DEFAULT_ALL)
		.setContentIntent(p_intent)
		.setContentTitle(title)
		.setContentText(message)
		.setAutoCancel(true);
		
			// The fixed id 1 makes each call replace the previous notification instead of adding
			// another.
			nmanager.notify(1,builder.build());
	}
	
	
	/**
	 * The second URL argument is always "1"; the raw response text goes unchanged to
	 * handlePushMsgResult.
	 */
	public void getPushMsgByMid(String mid){
		String url = Urls.getPushMsg(mid, "1");
		MyHandler.putTask(new Task(new InterfaceHandler() {	
			@Override
			public void handMsg(Object... obj) {
				handlePushMsgResult(obj[0].toString());
			}
		}, url, null, 0, null));
	}
	
	/**
	 * Posts a notification only when the response object has an id field, and reuses the requested
	 * id as the notification's msg_id.
	 */
	public void getPushMsgById(final String id){
		String url = Urls.getPushMsgById(id);
		
		MyHandler.putTask(new Task(new InterfaceHandler() {	
			@Override
			public void handMsg(Object... obj) {
				final JsonObject object = new JsonParseUtils(obj[0].toString()).getJsonObject();
				String msgContent = null;
				if (object.has("id")) {
					
					String nameString = object.get("title").getAsString();
					String text = "";
					String voice = "";
					String xj = "";

					if (object.get("extras").getAsJsonObject().has("text")) {
						text = object.get("extras").getAsJsonObject().get("text").getAsString();
					}

					if (object.get("extras").getAsJsonObject().has("voice")) {
						voice = object.get("extras").getAsJsonObject().get("voice").getAsString();
					}

					if (object.get("extras").getAsJsonObject().has("awesome")) {
						xj = object.get("extras").getAsJsonObject().get("awesome").getAsString();
					}
					// The body is chosen in the order text, then voice, then awesome, so a message
					// with both text and voice shows the text. If all three are empty, msgContent
					// stays null.
					if (!text.equals("")) {
						msgContent = object.get("screen_name").getAsString() + ":" + text;
					} else if (!voice.equals("")) {
						msgContent = object.get("screen_name").getAsString() + ":[语音]";
					}
					else if (!xj.equals("")) {
						msgContent = object.get("screen_name").getAsString() + "赞了你!";
					}
					
					
					notificationManager(MyReceiverHandler.this.context, msgContent, nameString, id);
				}
				
			}
		}, url, null, 0, null));
	}
	
	/**
	 * An empty array posts nothing. One element gives a notification built from that element, the
	 * same way getPushMsgById builds one. Two or more give a summary body with the element count
	 * (e.g. 3 elements give a count of 3) under the default title.
	 */
	protected void handlePushMsgResult(String result){
		JsonArray array = new JsonParseUtils(result).getJsonArray();
		if(array.size() > 0){
			String msgConeString = null;
			String msgTitleString = "口语圈";
			String msg_id = null;
			if (array.size() == 1) {
				JsonObject oneObject = array.get(0).getAsJsonObject();
				// The title read from the element replaces the default title only in the
				// single-element case.
				msgTitleString = oneObject.get("title").getAsString();
				String text = "";
				String voice = "";
				String xj = "";
				
				if (oneObject.get("extras").getAsJsonObject().has("text")) {
					text = oneObject.get("extras").getAsJsonObject().get("text").getAsString();
				}
				
				if (oneObject.get("extras").getAsJsonObject().has("voice")) {
					voice = oneObject.get("extras").getAsJsonObject().get("voice").getAsString();
				}
				
				if (oneObject.get("extras").getAsJsonObject().has("awesome")) {
					xj = oneObject.get("extras").getAsJsonObject().get("awesome").getAsString();
				}
				if (!text.equals("")) {
					msgConeString = oneObject.get("screen_name").getAsString() + ":" + text;
				} else if (!voice.equals("")) {
					msgConeString = oneObject.get("screen_name").getAsString() + ":[语音]";
				}
				else if (!xj.equals("")) {
					msgConeString = oneObject.get("screen_name").getAsString() + "赞了你!";
				}
			}else {
				msgConeString = "有" + array.size() + "条关于你的消息，请查看！";
			}
			notificationManager(this.context, msgConeString, msgTitleString, msg_id);
		}
	}
}
