/*
 * Turns push-message data from the server into one system notification. getPushMsgByMid and
 * getPushMsgById each queue a network Task through MyHandler. The Task's callback parses the JSON
 * reply with Gson and builds the text from the sender's screen_name and the message's extras.
 * notificationManager then posts the result, and tapping it opens PushMessageActivity.
 */
package com.solbefen.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.example.mmode.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.PushMessageActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

public class MyReceiverHandler {
	Context context;
	String userid="";
	String channelid="";
	public MyReceiverHandler(Context _context){
		context = _context;
	}
	/*
	 * 接收到push消息后显示通知
	 */
	
	protected void notificationManager(Context context, String content,String title,String id) {
		NotificationManager nmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context,
				PushMessageActivity.class);
		// NEW_TASK is required because the context may not be an Activity. CLEAR_TOP brings an
		// existing PushMessageActivity to the top instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("where", "where");
		
		  // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		  // extras, so the "id" extra always comes from the latest call.
		  PendingIntent p_intent =  PendingIntent.getActivity(context, 0, intent, 
		          PendingIntent.FLAG_UPDATE_CURRENT);   

		// setDefaults(~0) sets every bit, which turns on the default sound, vibration and lights
		// together.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon)).setTicker(content)
				.setDefaults(~0).setContentIntent(p_intent).setContentTitle(title)
				.setContentText(content).setAutoCancel(true);
		// The notification id is fixed at 1, so each new notification replaces the one already
		// shown.
		nmanager.notify(1, builder.getNotification());
	}
	
	
	
	/*
	 * 根据mid获取推送消息，仅限当前用户
	 */
	public void getPushMsgByMid(String mid) {
		
		// Only fetches when mid matches the mid stored in InitHelper. A null mid throws
		// NullPointerException here.
		if(mid.equals(InitHelper.getInstance(context).getMid())){
		String url = Urls.getPushMsg(mid,"1");
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				// The raw reply string is passed on to handlePushMsgResult, which parses it as a
				// JSON array.
				handlePushMsgResult(objs[0].toString());
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
		}
	}
	
	/*
	 * 根据消息id反查
	 */
	public void getPushMsgById(final String id) {
		String url = Urls.getPushMsgById(id);
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				String title="";
				String text;
				String voice;
				String awesome;
				String content = null;
				JsonObject jobj = new JsonParseUtils(objs[0].toString())
						.getJsonObject();
				// A reply without an "id" field produces no notification.
				if(jobj.has("id")){
					title = ( jobj.get("title")).getAsString();
					// "extras" must be present and be an object. If it is missing, get returns
					// null and the getAsJsonObject call throws.
					if((jobj.get("extras").getAsJsonObject()).has("text")){
						 text =( (jobj.get("extras").getAsJsonObject()).get("text")).getAsString();
					}else{
						text="";
					}
					
					if((jobj.get("extras").getAsJsonObject()).has("voice")){
						voice = ( (jobj.get("extras").getAsJsonObject()).get("voice")).getAsString();
					}else{
						voice="";
					}
					if((jobj.get("extras").getAsJsonObject()).has("awesome")){
						awesome = ( (jobj.get("extras").getAsJsonObject()).get("awesome")).getAsString();
					}else{
						awesome="";
					}
					// Text wins over voice, and voice wins over awesome. For example, extras
					// {"voice":"v1"} with screen_name "X" gives "X:[语音]". If all three are empty,
					// content stays null and the notification is still posted.
					if(!text.equals("")){
						content = ((jobj.get("screen_name"))).getAsString()+":"+text;
					}else if(!voice.equals("")){
						content = ((jobj.get("screen_name"))).getAsString()+":[语音]";
					}else if(!awesome.equals("")){
						content = ((jobj.get("screen_name"))).getAsString()+"赞了你!";
					}
					
					// Passes the message id along, so the tapped notification opens
					// PushMessageActivity with it.
					notificationManager(context, content, title, id);
					
				}
			
			}

		}, url, null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	
	/*
	 * 处理返回的消息内容
	 */
	protected void handlePushMsgResult(String result) {
		String title="";
		String text;
		String voice;
		String awesome;
		String content = null;
		String id = null;
		JsonArray jsonarr = new JsonParseUtils(
				result)
				.getJsonArray();
		// Every notification built from this path uses the same fixed title.
		title = "口语圈";
		// An empty array posts nothing.
		if(jsonarr.size()>0){
			// A single message gets the same content rules as getPushMsgById.
			if(jsonarr.size()==1){
				JsonObject job = jsonarr.get(0).getAsJsonObject();
				if(job.get("extras").getAsJsonObject().has("text")){
					 text =( job.get("extras").getAsJsonObject().get("text")).getAsString();
				}else{
					text="";
				}
				
				if(job.get("extras").getAsJsonObject().has("voice")){
					voice = ( job.get("extras").getAsJsonObject().get("voice")).getAsString();
				}else{
					voice="";
				}
				if( job.get("extras").getAsJsonObject().has("awesome")){
					awesome = ( job.get("extras").getAsJsonObject().get("awesome")).getAsString();
				}else{
					awesome="";
				}
				if(!text.equals("")){
					content = ((job.get("screen_name"))).getAsString()+":"+text;
				}else if(!voice.equals("")){
					content = ((job.get("screen_name"))).getAsString()+":[语音]";
				}else if(!awesome.equals("")){
					content = ((job.get("screen_name"))).getAsString()+"赞了你!";
				}
			}else{
				// Several messages collapse into one count line. For example, 3 items gives
				// "有3条关于你的消息，请查看！".
				content = "有"+jsonarr.size()+"条关于你的消息，请查看！";
			}
			
			// id is still null on this path, so the intent's "id" extra is null.
			notificationManager(context, content, title, id);
		}
		
	}
}
