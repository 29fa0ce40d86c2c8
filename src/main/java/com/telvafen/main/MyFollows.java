/*
 * Shows the user's stored followed profiles in a list and lets the user pick, open, block or
 * remove them. onCreate reads the "where" extra, builds the views and the adapter over the shared
 * list, then loads profile rows of type "1", newest updatetime first. When there are none, it
 * requests random users from the server; the reply arrives in handMsg and is appended to the same
 * list. A tap either returns the chosen user to the caller or opens a chat screen, and a long
 * press opens a dialog whose choice comes back through onItemClick(int, Object).
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.UsersAdapter;
import com.example.sql.DBHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyFollows extends BaseActivity implements InterfaceHandler, View.OnClickListener,
		MyDialog.MyDialogCallback, AdapterView.OnItemLongClickListener {
	Button ibtn_back;
	ImageButton ibtn_next;
	ListView listView;
	InitHelper initHelper;
	/**
	 * Profiles shown by the list view; each change to it is followed by
	 * adapter.notifyDataSetChanged() so the screen matches.
	 */
	List<Profile> list = new ArrayList<Profile>();

	UsersAdapter adapter;
	Context context;
	/**
	 * Dialog entries in a fixed order: onItemClick maps index 0, 1 and 2 to these three items.
	 */
	List<String> itemsOfDialog = new ArrayList<String>();
	/**
	 * Set to "send" when the caller wants a user picked and returned; stays null when the intent
	 * has no "where" extra.
	 */
	String where = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		initHelper = InitHelper.getInstance(context);
		setContentView(R.layout.myquanzi);
		where = getIntent().getStringExtra("where");
		initView();
		// Must run after initView, because addQuanziTask uses ibtn_back and adapter.
		addQuanziTask();
	}

	/**
	 * Fills list from the local profile table, or asks the server for random users when the table
	 * has no type "1" rows.
	 */
	void addQuanziTask() {
		String sqlString = "select * from profile where type = ? order by updatetime desc";
		String[] args = { "1" };
		DBHelper helper = new DBHelper(context);
		List<HashMap<String, String>> maps = helper.rawQueryList(sqlString,
				args);
		for (HashMap<String, String> map : maps) {
			// The value_t column holds the profile as JSON text.
			String profileString = map.get("value_t");
			Profile profile = JsonUtils.string2Profile(profileString);
			list.add(profile);
		}

		//随机好友添加
		if (list.size() == 0) {
			// Replaces the default header set in initView to show that random users are listed
			// instead of stored ones.
			ibtn_back.setText(getString(R.string.suijiquanyou));
			// The reply reaches handMsg with a data type other than Urls.postFollows(), so it
			// takes the append branch there.
			Task task = new Task(this, Urls.getRandomUsers(initHelper.getTopicid(), initHelper.getMid()),
					"random", Task.TYPE_GET_STRING_NOCACHE,
					MyDialog.getInstance().getDialog(context));
			// 发送任务
			MyHandler.putTask(task);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	void initView() {
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_next.setVisibility(View.INVISIBLE);
		ibtn_back.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new UsersAdapter(this, list);
		adapter.switchDeleteImageButton(true);
		listView.setAdapter(adapter);
		// No header view is added, so the ListView position is the list index.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (where != null && where.equals("send")) {
					// Guards against a position past the end of list.
					if (position < list.size()) {
						Intent intent = new Intent();
						intent.putExtra("user_id", list.get(position)
								.getUser_id());
						intent.putExtra("user_icon", list.get(position)
								.getIcon_url());
						intent.putExtra("screenname", list.get(position)
								.getScreen_name());
						intent.putExtra("tomid", list.get(position).getMid());
						// The caller receives user_id, user_icon, screenname and tomid of the
						// picked profile.
						setResult(RESULT_OK, intent);
						finish();
					}
				}else{
					if(position < adapter.getCount()){
						Profile profile = (Profile) adapter.getItem(position);
						Intent intent = new Intent(context,PushMessageActivity.class);
						intent.putExtra("title", profile.getScreen_name());
						intent.putExtra("tomid", profile.getMid());
						startActivity(intent);
					}
				}
			}
		});
		// Default header text; addQuanziTask overwrites it when no stored profiles are found.
		ibtn_back.setText(getString(R.string.wodeguanzhu));
		adapter.notifyDataSetChanged();
		itemsOfDialog.add(getString(R.string.renpinjiayi));
		itemsOfDialog.add(getString(R.string.laheiwu));
		itemsOfDialog.add(getString(R.string.shanchu));
		listView.setOnItemLongClickListener(this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// The first element is the reply body and the third is compared with the request URL to
		// tell replies apart.
		String result = objs[0].toString(), CODE = objs[1].toString(), DATATYPE = objs[2]
				.toString();
		if (DATATYPE.equals(Urls.postFollows())) {
			JsonElement element = new JsonParser().parse(result);
			if (element.isJsonObject()) {
				if (element.getAsJsonObject().has("code")) {
					if (element.getAsJsonObject().get("code").getAsString()
							.equals("200")) {
					}
				}
			}
		} else {
			// Any reply other than the follow post is treated as a list of random users and
			// appended.
			List<Profile> profiles = JsonUtils.string2Profiles(objs[0]
					.toString());
			list.addAll(profiles);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		String title = ((Profile) adapter.getItem(position))
				.getScreen_name();
		// The profile is passed along so the dialog hands it back as the object argument of
		// onItemClick.
		MyDialog.getInstance().getListDialog(this, itemsOfDialog, title, this,
				adapter.getItem(position));
		// Returning true consumes the long press so the item click does not also fire.
		return true;
	}

	@Override
	public void onItemClick(int position, Object object) {
		Profile profile = (Profile) object;
		if(position == 0){
			
		}else if(position == 1){ //拉黑
			// Blocking posts a follow record with status -1, then removes the profile locally as
			// well.
			addFollowTask(profile.getMid());
			deleteProfile(profile.getMid());
		}else if(position == 2){
			deleteProfile(profile.getMid());
		}
	}

	/**
	 * owner_mid is the target profile and follow_mid the current user; "" + -1 sends the status as
	 * the text "-1".
	 */
	void addFollowTask(String mid) {
		HashMap<String, Object> followsMap = new HashMap<String, Object>();
		followsMap.put("owner_mid", mid);
		followsMap.put("follow_mid", InitHelper.getInstance(context)
				.get(InitHelper.MID));
		followsMap.put("status", "" + -1);

		Task task = new Task(this, Urls.postFollows(), followsMap,
				Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance()
						.getDialog(context, "正努力处理中，请稍等..."));
		// 发送任务
		MyHandler.putTask(task);
	}

	/**
	 * Deletes the stored "profile" row keyed by mid and removes that profile from the shown list.
	 */
	void deleteProfile(String mid) {
		DBHelper helper = new DBHelper(context);
		helper.deleteKeyValue("profile", mid);
		// Walks backwards so a removal does not shift entries not yet checked, and removes every
		// entry with this mid. With a null mid, no entry is removed from list, though the table
		// delete still runs.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (mid != null && mid.equals(list.get(i).getMid())) {
				list.remove(i);
			}
		}
		adapter.notifyDataSetChanged();
	}
}
