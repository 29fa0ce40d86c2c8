/*
 * Lists past conversations read from the local database and lets the user open or delete them.
 * onCreateView calls initView, which calls InitListView; that builds an adapter over mList and
 * calls initData, which starts getPastChatList. That method reads the list on a worker thread and
 * hands it back through a main-thread Handler, which refills mList. Tapping a row opens a chat or
 * a sub-list, and a long press offers a delete menu that can also post a follow status. While
 * resumed, the fragment is registered with MyReceiver and XgpushReceiver under the key
 * "messagelist", and their callbacks only redraw the list.
 */
package com.telvafen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListFragment extends Fragment implements PushMessageHandler.profileUpdateListener,InterfaceHandler,View.OnClickListener, MyReceiver.ReceiverCallback {

	MyApplication app;
	Context context;
	InitHelper initHelper;

	View layout_title;
	TextView tv_title;
	Button btn_back;
	ImageButton ibtn_next;

	View headerView;
	ListView listview;
	MessageListAdapter adapter;
	private static final String KEY_STRING = "key_messagelist";
	String[] ids = new String[3];
	DBHelper helper;
	String user_id = "";
	String tomid = null;
	String title = null;
	String touserid = null;
	String where = null;
	/**
	 * Passed to every new MessageListAdapter and refilled in place, never reassigned, so
	 * notifyDataSetChanged is enough to show a reload.
	 */
	List<JsonObject> mList = new ArrayList<JsonObject>();
	/**
	 * Created only when the adapter exists and is empty, so the first load shows a spinner and
	 * later reloads over existing rows do not.
	 */
	Dialog dialog = null;
	String topicid = "";

	/**
	 * Tags the worker's Message so handleMessage knows msg.obj holds the loaded List of
	 * JsonObject.
	 */
	private static final int POST_MSG = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplication();
		context = getActivity();
		initHelper = InitHelper.getInstance(context);
		helper = new DBHelper(context);
		user_id = InitHelper.getInstance(context).get(InitHelper.USERID);

	}

	/**
	 * Requires the host to be HomePage; rebuilds the list whenever the page registered under tag
	 * "2" reports a change, and caches the topic id.
	 */
	protected void addPageChangeListener(){
		((HomePage)getActivity()).addViewPagerChangeListener(new HomePage.PageChangeListener() {
			
			@Override
			public void pageChanged(int position) {
				InitListView();
			}
		},"2");
		topicid = initHelper.getTopicid();
	}
	/**
	 * Dims the touched background to alpha 150 on press and restores 250 on release, on the 0 to
	 * 255 scale; only those two actions are consumed, others return false.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean falg = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(150);
				falg = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setAlpha(250);
				falg = true;
			}
			return falg;
		}
	};
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			showMenu(adapter.getItem(position), position);
			// Returning true consumes the long press, so the item click does not fire on release.
			return true;
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messagelist, null);
		initView(view);
		return view;
	}

	protected void initView(View view) {
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		if (title == null)
			btn_back.setText(getString(R.string.xiaoxilist));
		else {
			btn_back.setText(title);
		}

		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		// Hidden but still taking layout space; onClick has no case for its id.
		ibtn_next.setVisibility(View.INVISIBLE);
		ibtn_next.setOnClickListener(this);
		layout_title = view.findViewById(R.id.layout_top);
		layout_title.setVisibility(View.VISIBLE);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		listview = (ListView) view.findViewById(R.id.listview_dialog);

		InitListView();
	}
	protected void addHeader(){
		headerView = LayoutInflater.from(context)
				.inflate(R.layout.layout_header_create, null);
		// Giving the header this id is what routes its taps to toSubtopicList in onClick.
		headerView.setId(R.id.img_header);
		headerView.setOnClickListener(this);
		TextView tv_add = (TextView) headerView.findViewById(R.id.tv_create);
		tv_add.setText(context.getString(R.string.faqihelian));

		listview.addHeaderView(headerView);
	}

	protected void initData() {

		getPastChatList();
		// Runs before the worker finishes, so it only redraws current contents; fresh rows arrive
		// later in handleMessage.
		adapter.notifyDataSetChanged();

	}

	protected void getPastChatList() {
		if (adapter != null && adapter.getCount() == 0) {
			dialog = MyDialog.getInstance().getDialog(context);
		}
		// Built on the calling main thread, so handleMessage runs there and may touch mList and
		// the adapter.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The dialog is dismissed for any message, before the what check.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				if (msg.what == POST_MSG) {
					// Clearing first keeps rows from doubling across reloads, e.g. a resume after
					// an earlier load.
					mList.clear();
					mList.addAll((List<JsonObject>) msg.obj);
					adapter.notifyDataSetChanged();
				}
			}
		};
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The database read stays off the main thread; only the finished list crosses back
				// via the Handler.
				List<JsonObject> temp = new DBHelper(getActivity())
						.getDuilianList("");
				mHandler.obtainMessage(POST_MSG, temp).sendToTarget();

			}
		});
		thread.start();
	}

	/**
	 * Each call makes a new adapter over the same mList, so a repeated call resets the view but
	 * keeps the data.
	 */
	protected void InitListView() {
		adapter = new MessageListAdapter(context, mList, 0);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				JsonObject data = mList.get(i);
				// A row with count 1 opens ChatFragment on the host's back stack, so the host must
				// be ChildFragmentActivity; any other count, e.g. 3, opens SubMessageListFragment
				// in a new activity with the row JSON.
				if (data.get("count").getAsInt() == 1) {
					Bundle bundle = new Bundle();
					bundle.putString("user", data.toString());
					bundle.putInt("type", 0);
					ChatFragment chatFragment = new ChatFragment();
					chatFragment.setArguments(bundle);
					((ChildFragmentActivity) getActivity())
							.addFragmentBackstack(chatFragment, "chatfragment");
				}  else {
					Intent intent = new Intent(getActivity(),
							ChildFragmentActivity.class);
					intent.putExtra("data", data.toString());
					intent.putExtra("classname", SubMessageListFragment.class.getName());
					startActivity(intent);
				} 
			}
		});
		listview.setOnItemLongClickListener(longClickListener);
		initData();
	}

	/**
	 * The row object passes through the dialog and comes back as data; pos is the row index used
	 * to remove it.
	 */
	protected void showMenu(final Object object, final int pos) {
		List<String> strings = new ArrayList<String>();
		strings.add("删除对话");
		strings.add("删除对话拉黑");
		MyDialog.getInstance().getListDialog(context, strings,
				getString(R.string.app_name), new MyDialog.MyDialogCallback() {

					@Override
					public void onItemClick(int position, Object data) {
						// The menu hands back the long-pressed row; its partner "mid" keys the
						// conversation.
						JsonObject map = (JsonObject) data;
						// Option 0 deletes local records only; option 1 also deletes them, then
						// posts a follow status of -1 for that partner.
						if (position == 0) {
							if (map != null) {
								String sessionid = map.get("mid").getAsString();

								deleteList(sessionid, pos);
							}
						} else if (position == 1) {

							if (map != null)
								deleteList(map.get("mid").getAsString(), pos);
							updateStatus(data);
						}
						adapter.notifyDataSetChanged();
					}
				},object);
	}

	/**
	 * Removes every stored session with this partner, then removes the row by its list position.
	 */
	protected void deleteList(String sessionid, int position) {
		// Both tables are keyed by the partner mid: messages by sessionid, the conversation row by
		// mid.
		String delete_msg = "delete from com_example_mmode_Msg where sessionid = ?";
		helper.executeStringArgs(delete_msg, new String[] { sessionid });
		helper.executeStringArgs("delete from duilian where mid = ?", new String[] { sessionid });
		adapter.deleteMessage(position);
	}

	/**
	 * Posts the partner as owner_mid and the stored MID as follow_mid with status -1; the reply
	 * goes to handMsg.
	 */
	protected void updateStatus(Object object){
		String omid = ((JsonObject) object).get("mid").getAsString();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("owner_mid", omid);
		params.put("follow_mid",
				InitHelper.getInstance(context).get(InitHelper.MID));
		params.put("status", -1);
		Task task = new Task(this, Urls
				.postFollows(), params, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(context,"正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	protected void refreshListView(Msg msg) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Empty, so replies to updateStatus and sendMessage change nothing on screen.
	 */
	@Override
	public void handMsg(Object... objs) {
		
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.img_header:
			toSubtopicList();
			break;

		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		}
	}

	protected void  toSubtopicList(){
		Intent intent = new Intent(context,
				ChildFragmentActivity.class);
		intent.putExtra("classname", ChatSettingFragment.class.getName());//需要传递的fragment名称
		intent.putExtra("mid", initHelper.getMid());
		startActivity(intent);
	}
	protected void sendMessage(Msg msg) {
		// Stored locally before the upload is queued by message id, so the row exists whatever the
		// post returns.
		helper.insertObject(msg);
		Task task = new Task(this, Urls.postMessageURL(), msg.getMsgid(),
				Task.TYPE_POST_SEARIABLE_OBJ, null);
		MyHandler.putTask(task);
		refreshListView(msg);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Same key as in onResume, so receiver callbacks arrive only between resume and pause.
		MyReceiver.unRegisterCallbackListener("messagelist");
		XgpushReceiver.unRegisterCallbackListener("messagelist");
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreateView runs before the first onResume, so every resume, including the first,
		// starts another background load.
		if(adapter != null && mList != null){
			getPastChatList();
		}
		MyReceiver.registerCallbackListener(this, "messagelist");
		XgpushReceiver.registerCallbackListener(this, "messagelist");
	}
	@Override
	public void receiveMessage(Msg msg) {
		// Only redraws; the database is not reread until the next getPastChatList.
		adapter.notifyDataSetChanged();
	}
	@Override
	public void update() {
		adapter.notifyDataSetChanged();
	}
}
