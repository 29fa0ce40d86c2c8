/*
 * Shows the user's recent message conversations and lets them open, delete or block one. onCreate
 * reads the extras and builds the views, and InitListView fills the shared mList from a JSON
 * cache. Each onResume calls getByThread, which loads fresh conversations on a background thread,
 * hands them to a main-thread Handler that replaces mList, and writes them back to the same cache
 * key. Receiver and profile-update callbacks are registered in onResume and removed in onPause
 * under the key "messagelist". When the list is empty, a header view offering to open the subtopic
 * list is attached.
 */
package com.telvafen.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.MessageListAdapter;
import com.example.push_sns.XgpushReceiver;
import com.example.sql.DBHelper;
import com.google.gson.Gson;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements PushMessageHandler.profileUpdateListener,InterfaceHandler,View.OnClickListener,MyReceiver.ReceiverCallback{

		Button btn_back;
		ImageButton ibtn_next;
		TextView tv_title;
		ImageView voiceBtn;
		TextView tv_state;
		LinearLayout layout_header;
		View headerView;
		View layout_title;
		Context context;
	    
		private final static int POST_MSG=1;
		
		MyApplication app;
		String user_id="";
		String tomid=null;
		String title=null;
		String touserid=null;
		String where=null;
		List<HashMap<String, String>> mList=new ArrayList<HashMap<String,String>>();
		Dialog dialog=null;
		

		String guest_id;
		String[] ids = new String[3];
		ListView listview;
		
		MessageListAdapter adapter;


		InitHelper initHelper;
		DBHelper helper;
		MessageHandler msgHandler;
		PushMessageHandler pushHandler;
		private final static String KEY_STRING = "key_messagelist"; 
		
		// dims the touched view's background while pressed
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only press and release are consumed; every other action returns false so it is
				// passed on.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(150);
				}else if (event.getAction()==MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(250);
				}else {
					return false;
				}
				return true;
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			app = (MyApplication) getApplication();
			context = this;
			initHelper = InitHelper.getInstance(context);
			pushHandler = PushMessageHandler.getInstance(context);
			
			// Must run before setContentView, because Android rejects window feature requests once
			// content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.messagelist);
			
			helper = new DBHelper(this);
			
			user_id=InitHelper.getInstance(context).get("1");
			// Each extra is null when the starting intent lacks it; a null tomid makes getByThread
			// load all recent messages.
			tomid = getIntent().getStringExtra("tomid");
			title = getIntent().getStringExtra("title");
			where = getIntent().getStringExtra("where");
			touserid = getIntent().getStringExtra("touserid");
			initView();
			
		}
		
		void initView(){
	
			btn_back = (Button)findViewById(R.id.ibtn_back);
			if (title == null) {
			btn_back.setText(getString(R.string.xiaoxilist));
				
			}else {
			btn_back.setText(title);
			}
			
			ibtn_next = (ImageButton)findViewById(R.id.ibtn_next);
			// The button is hidden but keeps its click listener.
			ibtn_next.setVisibility(View.INVISIBLE);
			ibtn_next.setOnClickListener(this);
			
			layout_title = findViewById(R.id.layout_title);
			
			voiceBtn = (ImageView) findViewById(R.id.voiceBtn);
			tv_state = (TextView) findViewById(R.id.stateBtn);
			tv_state.setOnClickListener(this);
			
			voiceBtn.setOnClickListener(this);
			
			tv_title = (TextView) findViewById(R.id.tv_title);
			
			listview = (ListView) findViewById(R.id.listview_dialog);
			
			layout_header = (LinearLayout) findViewById(R.id.layout_header);
			// The header is built before the list but only attached to layout_header when the list
			// turns out empty.
			addHeader();
			InitListView();
		}
		
		
		
		void addHeader(){
			headerView = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
			// Setting this id routes header clicks to the img_header case in onClick.
			headerView.setId(R.id.img_header);
			headerView.setOnClickListener(this);
			TextView tv= (TextView) headerView.findViewById(R.id.tv_title);
			tv.setText(context.getString(R.string.haimeiyouduihua));
		}
		
		
		void initData() {

			CacheManager cacheManager = CacheManager.getInstance(context);
			String stringCache = cacheManager.getStringCache(KEY_STRING);

			try {
				// The cache holds the Gson output written by getByThread, a JSON array with one
				// object per conversation; each key becomes a string entry in a HashMap.
				JSONArray jsonArray = new JSONArray(stringCache);
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Iterator<?> iterator = jsonObject.keys();
					while (iterator.hasNext()) {
						String object = iterator.next().toString();
						hashMap.put(object, jsonObject.getString(object));
					}
					mList.add(hashMap);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter.notifyDataSetChanged();
		}

		void getByThread(){
			
			// The progress dialog is only shown when there is nothing on screen yet, for example
			// on a first run with an empty cache.
			if (adapter!=null && adapter.getCount()==0) {
				dialog = MyDialog.getInstance().getDialog(context);
			}
			// Created on the calling thread, which is the main thread when called from onResume,
			// so handleMessage can touch the adapter and views.
			Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (dialog!=null && dialog.isShowing()) {
					dialog.dismiss();
					}
					
					if (msg.what==1) {
						mList.clear();
						@SuppressWarnings("unchecked")
						List<HashMap<String, String>> lists=(List<HashMap<String, String>>) msg.obj;
						mList.addAll(lists);
						adapter.notifyDataSetChanged();
						// The child-count check stops the header being added twice, which would
						// fail because a view can have only one parent.
						if (adapter.getCount()==0&&layout_header.getChildCount()==0) {
							layout_header.addView(headerView);	
						}
						
					}
				}
			};
			
			Runnable run = new Runnable() {
				
				@Override
				public void run() {
					
					final Message msg = new Message();
					
					if (tomid!=null&&!tomid.equals("")) {
						List<HashMap<String, String>> lists=pushHandler.getRecentMsgByMid(tomid);
						
						msg.what=1;
						msg.obj=lists;
						// Message.obtain copies msg, so the original keeps its obj for the cache
						// write below.
						mHandler.sendMessage(Message.obtain(msg));
					}else {
						List<HashMap<String, String>> lists=pushHandler.getRecentMsg();
						
						msg.what=1;
						msg.obj=lists;
						mHandler.sendMessage(Message.obtain(msg));
					}
					
					// The cache write runs on the background thread after the result is posted, so
					// the next initData starts from this list.
					CacheManager cache = CacheManager.getInstance(context);
					String newstr = new Gson().toJson(msg.obj);
					cache.putStringCache(KEY_STRING, newstr);
					
				}
			};
			new Thread(run).start();
		}
		
		
		void InitListView(){
			
			// The adapter works on mList itself, so clearing or refilling mList followed by
			// notifyDataSetChanged updates the list view.
			adapter = new MessageListAdapter(this, mList, 0);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int i,
						long arg3) {
					toExpand(i);	
				}
			});
			listview.setOnItemLongClickListener(longClickListener);
			initData();
		}
		
		void toExpand(int i){
			// Positions come straight from the ListView, which has no header rows of its own, so
			// they match adapter positions.
			if (i<adapter.getCount()) {
				
				Intent intent=new Intent(this, MessageExpandFragmentActivity.class);
				HashMap<String, String> map=(HashMap<String, String>) adapter.getItem(i);
			
				Profile t = JsonUtils.string2Profile(map.get("value_t"));
				
				// The conversation partner is whichever side is not this user: the recipient for
				// messages this user sent, otherwise the sender.
				if (map.get("frommid").equals(initHelper.getMid())) {
					intent.putExtra("userid", map.get("tow"));
					intent.putExtra("tomid", map.get("tomid"));
				}else {
					intent.putExtra("userid", map.get("fromw"));
					intent.putExtra("tomid", map.get("frommid"));
				}
				intent.putExtra("sessionid", map.get("sessionid"));
				// topicid must contain a comma; the part after the first comma is sent, so "12,34"
				// gives "34".
				intent.putExtra("sid", map.get("topicid").split(",")[1]);
				intent.putExtra("screenname", t!=null?t.getScreen_name():"");
				intent.putExtra("where", "message");
				
				intent.putExtra("usericon", t!=null?t.getIcon_url():"");
				
				intent.putExtra("title", adapter.getSubtitle(i));
				startActivity(intent);
			}
		}
		
		
		void showMenu(final Object object,final int pos){
			List<String> strings = new ArrayList<String>();
			strings.add("删除对话");
			strings.add("删除对话拉黑");
			
			MyDialog.getInstance().getListDialog(context, strings, getString(R.string.app_name), new MyDialog.MyDialogCallback() {
				
				@Override
				public void onListDialogItemClick(final int position,Object object) {
					
					// The object is the item map passed to getListDialog below, handed back
					// unchanged with the chosen row index.
					HashMap<String, String> map = (HashMap<String, String>) object;
					if (position==0) {
						if (map!=null) {
							String sessionid = map.get("sessionid");
							deleteList(sessionid, pos);
						}
					}else if (position == 1){
						if (map != null) {
							String sessionid = map.get("sessionid");
							deleteList(sessionid, pos);
						}
						// The second option deletes like the first, then also sends the status
						// update built from the same map.
						updateStatus(object);
					}
					adapter.notifyDataSetChanged();
				}
			}, object);
		}
		
		void deleteList(String sessionid,int pos){
			String delete_msg = "delete from com_example_mmode_Msg where sessionid = ?";
			// The local rows are deleted first; the adapter then removes the row at pos, which
			// must still match the deleted conversation.
			helper.executeStringArgs(delete_msg, new String[] { sessionid });
			adapter.deleteMessage(pos);
			
		}
		
		
		void updateStatus(Object o){
			HashMap<String, String> h = (HashMap<String, String>) o;
			// The conversation's sessionid is sent as owner_mid.
			String omid = h.get("sessionid");
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps.put("owner_mid", omid);
			maps.put("follow_mid", InitHelper.getInstance(context).get("9"));
			maps.put("status", -1);

			Task mT = new Task(this, Urls.postFollows(), maps,7,MyDialog.getInstance().getDialog(context,"正努力处理中，请稍等。。。"));
			// The request is queued with MyHandler as task type 7, shown with a progress dialog
			// while it runs.
			MyHandler.putTask(mT);
		}
		
		AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
        final int position, long id) {
				
				showMenu(adapter.getItem(position),position);
				return true;
			}
		};
		@Override
		protected void onNewIntent(Intent intent) {
			// Only forwards to super; tomid, title and the other fields read in onCreate keep
			// their earlier values.
			super.onNewIntent(intent);
		}
		
		void refreshListView(Msg m){
			// The message itself is not added here; the list only redraws with mList as it stands.
			adapter.notifyDataSetChanged();
			// The header is removed whenever the list has rows and added back only if the list is
			// empty and the header is not already attached.
			if (adapter.getCount()>0) {
				layout_header.removeAllViews();
			}else if (layout_header.getChildCount()==0) {
				layout_header.addView(headerView);
			}
		}
		
		@Override
		public void handMsg(Object... objs) {
		}

		@Override
		public void onClick(View arg0) {
			int ids = arg0.getId();
			switch (ids) {
			case R.id.img_header:
				toSubtopicList();
				break;
			case R.id.ibtn_back:
				finish();
				break;
			default:
				break;
			}
			
		}
		
		void back(){
			if (where == null) {
				finish();
			}else {
				// When the screen was opened with a where extra, MainActivity is started before
				// this one closes.
				startActivity(new Intent(context, MainActivity.class));
				finish();
			}
		}
		void toSubtopicList(){
			
			Intent intent = new Intent(context, SubtopicListActivity.class);
			intent.putExtra("pid", InitHelper.getInstance(context).get("3"));
			intent.putExtra("topic", InitHelper.getInstance(context).get("11"));
			intent.putExtra("userid", touserid);
			intent.putExtra("tomid", tomid);
			startActivity(intent);
			// Finishing removes this screen, so going back from the subtopic list skips it.
			finish();
		}
		
		void sendMessage(Msg m){
			// The message is stored locally before queuing the upload as task type 6 by its id, so
			// it exists in the database even if the upload fails.
			helper.insertObject(m);
			Task mT = new Task(this, Urls.postMessageURL(), m.getMsgid(),6,null);
			MyHandler.putTask(mT);
			
			refreshListView(m);
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// The keys must match those used in onResume so that the same registrations are
			// removed.
			MyReceiver.unRegisterCallbackListener("messagelist");
			XgpushReceiver.unRegisterCallbackListener("messagelist");
				pushHandler.setProfileUpdateListener(null);
			
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Both are set during onCreate, so every resume reloads; the first resume after
			// onCreate shows cached rows until fresh data arrives.
			if (adapter!=null&&mList!=null) {
			getByThread();
				
			}
			pushHandler.setProfileUpdateListener(this);
			MyReceiver.registerCallbackListener(this, "messagelist");
			XgpushReceiver.registerCallbackListener(this, "messagelist");
		}
		
		
		@Override
		public void receiveMessage(Msg msg) {
						refreshListView(msg);
		}

		@Override
		public void update() {
			// Runs when PushMessageHandler reports a profile change and applies the same header
			// rule as refreshListView.
			adapter.notifyDataSetChanged();
			if (adapter.getCount()>0) {
				layout_header.removeAllViews();
			}else if (layout_header.getChildCount()==0) {
				layout_header.addView(headerView);
			}
			
		}
		
		@Override
		public void finish() {
			super.finish();
		}
}
