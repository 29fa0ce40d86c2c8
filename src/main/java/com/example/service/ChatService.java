/*
 * Bound service that owns a chat connection thread and reacts to its state events. The thread
 * reports each event through a callback that posts a Message to mHandler, so all state handling
 * runs on that handler's thread. Codes 1 and 2 mark the session open, flush queued sends and
 * report the status to the server. Code 5 marks it closed and, while a listener is attached,
 * schedules a reconnect after 5000 ms. Other events go to the listener; with none attached, they
 * are parsed as chat JSON, stored and shown as notifications.
 */
package com.example.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.telvafen.main.Laucher;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.chat.ChatThread;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.NotificationHelper;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class ChatService extends Service {
	/**
	 * Clients in the same process cast the binder to LocalBinder and call getService for this
	 * instance.
	 */
	private IBinder binder = new LocalBinder();
	private static final String tag="chatservice";
	private ChatThread mChatThread;
	private ChatListener mChatListener;
	/**
	 * Static, so it outlives a single service instance; it is reset only by onDestroy and the
	 * state messages.
	 */
	private static boolean isConnectionAlive=false;
	/**
	 * Messages sent while disconnected; flushed in order and cleared on state 1 or 2.
	 */
	private List<String> mList_todo =new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(!InitHelper.getInstance().getMid().equals("")){
		startChatThread();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// reConnection ends any thread from onCreate first, so only one thread stays active.
		if(!isConnectionAlive){
			reConnection();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed reconnect so none runs after destroy.
		mHandler.removeMessages(99);
		isConnectionAlive = false;
		if (mChatThread != null) {
			mChatThread.endConnection();
		}
	}
	/**
	 * Ends the current thread before creating a new one; the callback posts to mHandler.
	 */
	public void reConnection(){
		ChatMessageHandler.MessageStateInterface messageStateInterface = new ChatMessageHandler.MessageStateInterface() {

			@Override
			public void SessionStateChanged(IoSession session, String data,
					int i) {
				Message msg = new Message();
				msg.obj = data;
				msg.what = i;
				mHandler.sendMessage(msg);

			}
		};
		if (mChatThread != null) {
			mChatThread.endConnection();
		}
		mChatThread = new ChatThread(messageStateInterface,false);
		mChatThread.start();	
	}

	/**
	 * Unlike reConnection, an existing thread is not ended here.
	 */
	public void startChatThread() {
		ChatMessageHandler.MessageStateInterface messageStateInterface = new ChatMessageHandler.MessageStateInterface() {

			@Override
			public void SessionStateChanged(IoSession session, String data,
					int i) {
				Message msg = new Message();
				msg.obj = data;
				msg.what = i;
				mHandler.sendMessage(msg);

			}
		};
			mChatThread = new ChatThread(messageStateInterface,false);
			mChatThread.start();	
	}

	/**
	 * Created without a looper argument, so it is bound to the thread that builds the service.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// delayed reconnect request carries no payload
			if (msg.what == 99) {
				if (!isConnectionAlive)
					reConnection();
			} else {
				if (mChatListener != null)
					mChatListener.stateChange(null, msg.obj.toString(), msg.what);
				InfoPrinter.printLog(tag + ":" + msg.obj.toString());
				// Codes 1 and 2 both count as an open session.
				if (msg.what == 1 || msg.what == 2) {
					isConnectionAlive = true;
					InfoPrinter.printLog("session opened");
					tagStatus(1);
					if(mList_todo.size()>0){
						for(String string : mList_todo){
							mChatThread.sendMsg(string);							
						}
						mList_todo.clear();
					}

				} else if (msg.what == 5) {
				
					isConnectionAlive = false;
					InfoPrinter.printLog("session closed");
					// State 5 means the session closed. While a listener is attached, a reconnect
					// follows 5000 ms later through message 99.
					if (mChatListener != null)
						mHandler.sendEmptyMessageDelayed(99, 5000);

				} else if (mChatListener == null) {

				// With no listener attached, other payloads are parsed as JSON.
				JsonParseUtils jsonUtil = new JsonParseUtils(msg.obj.toString());
				JsonObject jsonObject = jsonUtil.getJsonObject();
				// Payloads with "action" are ignored; a chat needs "msg" or "voice" and a sender
				// found by getDuilianJsonObject. Voice-only messages show the "[语音]" placeholder.
				if (!jsonObject.has("action")) {
					
					if(jsonObject.has("msg")||jsonObject.has("voice")){
						DBHelper dbHelper = new DBHelper(getApplicationContext());
						JsonObject object_profile = dbHelper
								.getDuilianJsonObject(jsonObject.get("from")
										.getAsString());
						if(object_profile!=null){
							dbHelper.insertChat(jsonObject.get("chatid").getAsString(), jsonObject.get("from").getAsString(), jsonObject.toString(), System.currentTimeMillis());
							new NotificationHelper(getApplicationContext())
							.showNotify(object_profile.get("screen_name").getAsString(),
									jsonObject.has("msg")?jsonObject.get("msg").getAsString():"[语音]",
											new Bundle(), 0, new Intent(getApplicationContext(), Laucher.class));
						}
					}

				}

				}

			}

		}

	};

	/**
	 * Reports the status for the stored mid; the response goes to an empty handler and is
	 * discarded.
	 */
	public void tagStatus(int status) {
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... obj) {

			}
		}, Urls.tagStatus(status, InitHelper.getInstance().getMid()),
				null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	public void send(String msg){
		// While disconnected, msg is queued for the open of the reconnected session.
		if(!isConnectionAlive){
			mList_todo.add(msg);
			// The queued message is sent once the new session reports state 1 or 2.
			reConnection();	
		}else{
			mChatThread.sendMsg(msg);
		}
	}

	public class LocalBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}

	/**
	 * While set, state events reach this listener, and a closed session triggers the delayed
	 * reconnect.
	 */
	public void setChatListener(ChatListener _chatListener) {
		mChatListener = _chatListener;
	}

	public void removeChatListener() {
		mChatListener = null;
	}

	public interface ChatListener {
		void stateChange(IoSession session, String data, int i);
	};

}
