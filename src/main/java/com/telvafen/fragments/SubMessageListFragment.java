/*
 * Shows the stored sub-conversations for one partner, whose JSON arrives in the "data" argument,
 * and lets the user open them, delete them, or delete them and unfollow the partner. onCreateView
 * builds the views. InitListView then puts a fresh adapter over the shared mList and starts
 * getPastChatList, which reads the database on a worker thread and refills mList through a
 * Handler. Taps open a ChatFragment on the hosting ChildFragmentActivity, and long presses open a
 * two-item menu that deletes rows and may post a follow-status change. onResume reloads the list
 * and registers push and receiver callbacks under the key "messagelist", and onPause removes them.
 */
package com.telvafen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Msg;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.MessageListAdapter;
import com.example.push_sns.XgpushReceiver;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.MyApplication;
import com.telvafen.main.MyReceiver;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubMessageListFragment extends Fragment implements PushMessageHandler.profileUpdateListener, InterfaceHandler,View.OnClickListener,
        MyReceiver.ReceiverCallback{
	private static final int POST_MSG = 1;
	private static final String KEY_STRING = "key_messagelist";
	// 头部
	Button btn_back;
	View layout_title;
	TextView tv_title;
	ImageButton ibtn_next;
	// ListView的数据源
	MessageListAdapter adapter;
	ListView listview;
	Context context;
	MessageHandler msgHandler;
	DBHelper helper;
	MyApplication app;
	JsonObject object_main;// 主话题
	String[] ids=new String[3];
	String user_id="";
	String tomid=null;
	String title=null;
	String touserid=null;
	String where=null;
	/**
	 * Backing list shared by every adapter InitListView creates; the Handler in getPastChatList
	 * clears it and adds the whole database result at once.
	 */
	List<JsonObject> mList = new ArrayList<JsonObject>();
	Dialog dialog=null;
	InitHelper initHelper;
	PushMessageHandler pushHandler; 
	String guest_id;
	View headerView;
	String topicid="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(MyApplication) getActivity().getApplication();
		context = getActivity();
		// Later code reads screen_name, mid, icon_url and user_gender from this object with
		// getAsString, so the "data" argument must carry all four.
		object_main = new JsonParseUtils(getArguments().getString("data")).getJsonObject();
		initHelper = InitHelper.getInstance(context);
		pushHandler=PushMessageHandler.getInstance(context);
		helper=new DBHelper(context);
		user_id=InitHelper.getInstance(context).get(InitHelper.USERID);
	}
	protected void addPageChangeListener(){
		( (HomePage) getActivity()).addViewPagerChangeListener(new HomePage.PageChangeListener() {
			@Override
			public void pageChanged(int position) {
				InitListView();
			}
		}, "2");
		topicid = initHelper.getTopicid();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.messagelist, null);
		initView(view);
		return view;
	}
	protected void initView(View view) {
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setText("和" + object_main.get("screen_name").getAsString() + "练习记录");
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		ibtn_next.setVisibility(View.INVISIBLE);
		ibtn_next.setOnClickListener(this);
		layout_title = view.findViewById(R.id.layout_top);
		layout_title.setVisibility(View.VISIBLE);
		tv_title = (TextView) view.findViewById(R.id.tv_title);

		listview = (ListView) view.findViewById(R.id.listview_dialog);
		InitListView();
	}
	protected void addHeader(){
		headerView = LayoutInflater.from(context).inflate(R.layout.layout_header_create, null);
		headerView.setId(R.id.img_header);
		headerView.setOnClickListener(this);
		((TextView) headerView.findViewById(R.id.tv_create)).setText(context.getString(R.string.faqihelian));
		listview.addHeaderView(headerView);
	}
	/**
	 * The notify here runs at once, before the background load returns; the Handler notifies again
	 * when the rows arrive.
	 */
	protected void initData() {
		getPastChatList();
		adapter.notifyDataSetChanged();
	}
	
	protected void getPastChatList(){
		// The loading dialog appears only when an adapter exists and holds no rows, so refreshing
		// a filled list shows nothing; on a first load InitListView has just made an empty
		// adapter, so it does show.
		if(adapter!=null&&adapter.getCount()==0){
			dialog=MyDialog.getInstance().getDialog(context);
		}
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Dismissed before the what check, so the dialog closes whatever message arrives.
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.what==POST_MSG){
					mList.clear();
					mList.addAll((List<JsonObject>) msg.obj);
					adapter.notifyDataSetChanged();
				}
			}
		};
		// Load the sub-conversation list from the database off the UI thread
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The database read runs on a worker thread, and POST_MSG hands the list refill and
				// adapter refresh back to mHandler's thread. mHandler is built on the thread that
				// calls getPastChatList.
				List<JsonObject> temp = new DBHelper(getActivity()).getSubDuilianList(object_main.get("mid").getAsString());
				mHandler.sendMessage(mHandler.obtainMessage(POST_MSG, temp));
			}
		}).start();
	}

	View.OnTouchListener onTouchListener=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean flag=false;
			// Dims the pressed view's background to alpha 150 and restores 250 on release;
			// returning true for down and up consumes those events, and other actions pass
			// through.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				v.getBackground().setAlpha(150);
				flag=true;
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				v.getBackground().setAlpha(250);
				flag=true;
			}
			return flag;
		}
	};
	protected void InitListView(){
		// Each call wraps the same mList, so a rebuild keeps the current rows on screen until the
		// reload replaces them.
		adapter=new MessageListAdapter(context, mList,0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				// The tapped row is changed in place: it gains the partner's four fields from
				// object_main, then goes to ChatFragment as a JSON string under "user" with type
				// 0.
				JsonObject object=mList.get(i);
				object.addProperty("screen_name", object_main.get("screen_name").getAsString());
				object.addProperty("mid", object_main.get("mid").getAsString());
				object.addProperty("icon_url", object_main.get("icon_url").getAsString());
				object.addProperty("user_gender", object_main.get("user_gender").getAsString());
				
				Bundle bundle=new Bundle();
				bundle.putString("user", object.toString());
				bundle.putInt("type", 0);
				ChatFragment chatFragment=new ChatFragment();
				chatFragment.setArguments(bundle);
				( (ChildFragmentActivity) getActivity()).addFragmentBackstack(chatFragment, "chatfragment");
			}
		});
		listview.setOnItemLongClickListener(longClickListener);
		initData();

	}
	AdapterView.OnItemLongClickListener longClickListener=new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			showMenu((Object) adapter.getItem(position),position);
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	};
	protected void showMenu(Object object,int pos) {
		List<String> strings=new ArrayList<String>();
		strings.add("删除对话");
		strings.add("删除对话拉黑");
		MyDialog.getInstance().getListDialog(context, strings, getString(R.string.app_name), new MyDialog.MyDialogCallback() {

			@Override
			public void onItemClick(int position, Object object) {
				// The callback's object is the session row passed to getListDialog, keyed by its
				// "chatid". A null row skips the deletion.
				JsonObject map=(JsonObject) object;
				// Item 0 only deletes; item 1 deletes and then posts a follow status of -1 for the
				// row's mid.
				if(position==0){
					if(map!=null){
						String sessionid=map.get("chatid").getAsString();
						deleteList(sessionid,pos);
					}
				}else if(position==1){
					if(map!=null){
						String sessionid=map.get("chatid").getAsString();
						deleteList(sessionid, pos);
					}
					updateStatus(object);
				}
				adapter.notifyDataSetChanged();
			}
		},object);

	}
	protected void deleteList(String sessionid, int position){
		// The same id clears message rows by sessionid and sub-conversation rows by chatid, after
		// which the adapter is asked to drop that position.
		String delete_msg="delete from com_example_mmode_Msg where sessionid = ?";
		helper.executeStringArgs(delete_msg, new String[]{sessionid});
		helper.executeStringArgs("delete from duilian where chatid = ?", new String[]{sessionid});
		adapter.deleteMessage(position);
	}
	protected void updateStatus(Object object) {
		String omid=((JsonObject) object).get("mid").getAsString();
		// owner_mid is the row's mid and follow_mid the signed-in user's MID; the Task is queued
		// on MyHandler with this fragment as its handler and a progress dialog.
		HashMap params=new HashMap();
		params.put("owner_mid",omid );
		params.put("follow_mid",InitHelper.getInstance(context).get(InitHelper.MID));
		params.put("status", -1);
		Task task = new Task(this, Urls.postFollows(),params, Task.TYPE_POST_DATA_PARAMS,
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	protected void refreshListView(Msg msg) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void handMsg(Object... objs) {


	}

	@Override
	public void onClick(View arg0) {
		// addHeader gives the header view the id img_header, so header taps come here and open
		// SelectOnlineUser in a ChildFragmentActivity with the user's mid.
		switch (arg0.getId()) {
		case R.id.img_header:
			
			toSubtopicList();
			
			break;
		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
		
	}
	protected void toSubtopicList() {
		Intent intent = new Intent(context,ChildFragmentActivity.class);
		intent.putExtra("classname", SelectOnlineUser.class.getName());
		intent.putExtra("mid", initHelper.getMid());
		startActivity(intent);
	}
	protected void sendMessage(Msg msg) {
		// Stores the message locally before queuing the upload, which refers to it only by msgid,
		// then refreshes the list.
		helper.insertObject(msg);
		Task task = new Task(this, Urls.postMessageURL(), msg.getMsgid(), Task.TYPE_POST_SEARIABLE_OBJ, null);
		MyHandler.putTask(task);
		refreshListView(msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are keyed by "messagelist", matching the registrations in onResume.
		MyReceiver.unRegisterCallbackListener("messagelist");
		XgpushReceiver.unRegisterCallbackListener("messagelist");
		pushHandler.setProfileUpdateListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the reload until onCreateView has built the adapter, while push and receiver
		// callbacks are registered on every resume.
		if(adapter!=null&&mList!=null){
			getPastChatList();
		}
		pushHandler.setProfileUpdateListener(this);
		MyReceiver.registerCallbackListener(this,"messagelist");
		XgpushReceiver.registerCallbackListener(this,"messagelist");
		
	}

	

	

	/**
	 * Both callbacks only redraw the rows from the current mList; neither reads the database
	 * again.
	 */
	@Override
	public void update() {
		adapter.notifyDataSetChanged();
	}
	@Override
	public void receiveMessage(Msg msg) {
		adapter.notifyDataSetChanged();
	}

}
