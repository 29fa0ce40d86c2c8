/*
 * Turns a downloaded batch of messages into saved records, conversation-list entries, a status-bar
 * alert and queued voice downloads. handleMsgLoad parses the result and saves each message. It
 * then passes a PushItem to the shared PushMessageHandler and calls every registered callback.
 * Next it decides whether notificationManager posts an alert, and queues the voice file through
 * MyHandler. getScreenNameByUserId supplies the sender name for that alert from the cached profile
 * table.
 */
package com.solbefen.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.PushItem;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.telvafen.main.MyReceiver;
import com.telvafen.main.PushMessageActivity;
import com.telvafen.main.R;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushHandler implements InterfaceHandler{

	/**
	 * Screens waiting for new messages, keyed by a session id or by "messagelist"; handleMsgLoad
	 * calls each non-null value and compares each key to decide on a notification.
	 */
	Map<String, MyReceiver.ReceiverCallback > callbacks = new HashMap<String, MyReceiver.ReceiverCallback >();
	Context context ;
	public PushHandler(Context context){
		this.context = context;
	}
	@Override
	public void handMsg(Object...msg) {
	}
	
	void downloadMessageTask(String mid){
		Task task = new Task(this,Urls.getMessageByUserid(mid),"loadmsg",Task.TYPE_GET_STRING_NOCACHE,null);
		MyHandler.putTask(task);
	}
	void downLoadSndTask(Msg msg){
		String sndUrl = msg.getVoiceurl();
		// The tag joins message id and sender id with an underscore, e.g. message "12" from "7"
		// gives "12_7".
		Task task = new Task(this,sndUrl,msg.getMsgid()+"_"+msg.getFrommid(),Task.TYPE_GET_SND_CACHE,null);
		MyHandler.putTask(task);		
	}
	
	DBHelper helper ;
	/**
	 * Reads the profile JSON stored under the user id in the "profile" key-value table and returns
	 * its screen name, or an empty string when nothing parses into a Profile; it also replaces the
	 * helper and context fields.
	 */
	private String getScreenNameByUserId(String userid,Context context) {
		helper = new DBHelper( context);
		this.context = context;
		String profilestring = helper.queryStringFromKeyValue("profile",userid);
		Profile profile = JsonUtils.string2Profile(profilestring);
		if(profile != null){
			return profile.getScreen_name();
		}else{
			return "";
		}
	}
	
	void handleMsgLoad(String result){
		List<Msg> msgs = JsonUtils.string2MsgList(result);
		
		
		for(int i = 0;i < msgs.size() ; i++){
			Msg msg = msgs.get(i);
			msg.getMsgid();
			String frommid = msg.getFrommid();
			msg.setStatus(0);
			new DBHelper(context).replaceMessage(msg);
			
			InfoPrinter.printLog(msg.toString());
//			调整更新消息列表
			PushItem item2 = new PushItem("",msg.getCreatetime(),msg.getSessionid(),"","",msg.getTopicid().split(",")[1],msg.getFromw(),msg.getFrommid());
			item2.setStatus(1);
			item2.setDuration(msg.getDuration());
			
			PushMessageHandler.getInstance(context).addNewMessage(item2, true);
			
//			调整位于消息详情界面的消息详情
			boolean notify = callbacks == null || callbacks.isEmpty();
			if(callbacks == null || callbacks.isEmpty()){
				
			}else{
				for ( Map.Entry<String, MyReceiver.ReceiverCallback> entry : callbacks.entrySet()) {
					// A single notification is posted when any registered screen is neither this
					// session nor "messagelist".
					if(!msg.getSessionid().equals(entry.getKey())){
						if(!entry.getKey().equals("messagelist")){
							notify = true;
						}
					}
					
					if(entry.getValue() == null){
					
					}else{
						entry.getValue().receiveMessage(null); 		
					}
				}
			} 
			
			if(notify){
				notificationManager(context,frommid);
			}
			downLoadSndTask(msg);
		}
	}
	
	void notificationManager(Context context,String userid)  {
		String title =context.getString( R.string.app_name );
		String id = "";
		String screenname = getScreenNameByUserId(userid,context);
		if(screenname.equals("")){
			screenname = context.getString(R.string.xinduihua);
		}
		String content = screenname +"的新消息";
		
		NotificationManager nmanager = (NotificationManager ) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context,PushMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("where", "where");
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
																	.setSmallIcon( R.drawable.icon_push)
																	.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))																				
																	.setTicker(content)
																	.setDefaults(Notification.DEFAULT_ALL)
																	.setContentIntent(p_intent)
																	.setContentTitle(title)
																	.setContentText(content)
																	.setAutoCancel(true)
																	;
		
		// The fixed id 1 makes each alert replace the previous one, so several new messages leave
		// a single notification.
		nmanager.notify( 1, builder.getNotification());
	}




	
}
