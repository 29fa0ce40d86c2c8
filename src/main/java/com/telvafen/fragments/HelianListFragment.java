/*
 * Lists message sessions for the current member and topic and opens a chosen one in
 * MessageExpandFragmentActivity. onAttach stores the host activity that onCreate and the view
 * setup use; initialView then calls addTask, which parses a cached response for the page URL if
 * one exists or else queues a network request. Either way handleHelianListResult appends the JSON
 * objects to mList behind the adapter. Tapping a row updates the message's stored status through
 * DBHelper and PushMessageHandler before opening the conversation.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.mmode.Msg;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.HelianAdapter;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.MessageExpandFragmentActivity;
import com.telvafen.main.R;
import com.telvafen.main.SubtopicListActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.Urls;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class HelianListFragment extends Fragment implements View.OnClickListener {
	Button btn_back, btn_ok;
	ImageButton ibtn_next;
	ListView listView;

	InitHelper initHelper;
	HelianAdapter helianAdapter;
	/**
	 * Raw session objects shared with helianAdapter; rows are only ever appended.
	 */
	List<JsonObject> mList = new ArrayList<JsonObject>();
	String topicid, urlString = "";
	PushMessageHandler pushMessageHandler;
	Activity mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_helianlist, null);
		initialView(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate.
		initHelper = InitHelper.getInstance(mActivity);
		pushMessageHandler = PushMessageHandler.getInstance(mActivity);
		topicid = initHelper.getTopicid();
		addPageChangeListener();
	}

	/**
	 * Registers with a HomePage host only (the list is opened in a ChildFragmentActivity). The
	 * registered listener does nothing; only the topic id is refreshed.
	 */
	protected void addPageChangeListener() {
		if (getActivity() instanceof HomePage) ((HomePage) getActivity()).addViewPagerChangeListener(
				new HomePage.PageChangeListener() {

					@Override
					public void pageChanged(int position) {
					}
				}, "2");

		topicid = initHelper.getTopicid();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	protected void initialView(View view) {
		listView = (ListView) view.findViewById(R.id.listview);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.helianliebiao));
		btn_back.setOnClickListener(this);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setText(getString(R.string.faqi));
		btn_ok.setVisibility(View.VISIBLE);
		btn_ok.setOnClickListener(this);
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);

		helianAdapter = new HelianAdapter(mActivity, mList);
		listView.setAdapter(helianAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header views, so the position indexes mList directly.
				toMessageExpand(mList.get(position));
			}
		});
		addTask();
	}

	protected void toMessageExpand(JsonObject object) {
		// The local copy is saved with status 1 through replaceMessage before the session status
		// is updated to 2.
		Msg msg = new Msg(object);
		msg.setStatus(1);
		msg.getVoiceurl();
		new DBHelper(mActivity).replaceMessage(msg);
		InfoPrinter.printLog(msg.toString());
		Intent intent = new Intent(mActivity,
				MessageExpandFragmentActivity.class);
		pushMessageHandler.updateMessageStatusById(object.get("sessionid").getAsString(),2);
		// When the current user sent the message, the other party is the "to" side; otherwise it
		// is the sender.
		if (object.get("frommid").getAsString()
				.equals(InitHelper.getInstance(mActivity).getMid())) {
			intent.putExtra("userid", object.get("tow").getAsString());
			intent.putExtra("tomid", object.get("tomid").getAsString());
		} else {
			intent.putExtra("userid", object.get("fromw").getAsString());
			intent.putExtra("tomid", object.get("frommid").getAsString());
		}
		// Each of these keys must be present, since Gson's get returns null for a missing key and
		// getAsString would then throw.
		intent.putExtra("sessionid", object.get("sessionid").getAsString());
		intent.putExtra("sid", object.get("subtopicid").getAsString());
		intent.putExtra("screenname", object.get("screen_name").getAsString());
		intent.putExtra("where", "message");
		intent.putExtra("usericon", object.get("icon_url").getAsString());
		intent.putExtra("title", object.get("title").getAsString());
		startActivity(intent);
	}

	protected void addTask() {

		// Page number from rows already held, so an empty list requests page 1 and 20 rows request
		// page 2.
		urlString = Urls.getHelianList(initHelper.getMid(),
				initHelper.getTopicid(), mList.size() / 20 + 1);
		String cacheString = CacheManager.getInstance(mActivity).get(urlString);
		// A cached response is shown without any network request.
		if (cacheString.equals("")) {
			Task task = new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... objs) {
					if (!objs[0].equals("")) {

						handleHelianListResult(objs[0].toString());
						// Only a first page of at most 20 rows is cached, and only while the
						// fragment is still attached.
						if (mList.size() <= 20) {
							if (getActivity() != null) {

								CacheManager.getInstance(getActivity())
										.putStringCache(urlString,
												objs[0].toString());
							}
						}
					}
				}
			}, urlString, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(mActivity));
			MyHandler.putTask(task);

		} else {
			handleHelianListResult(cacheString);
		}

	}

	protected void handleHelianListResult(String result) {
		JsonReader reader = new JsonReader(new StringReader(result));
		// Lenient parsing lets the reply through even when it is not strictly valid JSON.
		reader.setLenient(true);
		JsonElement element = new JsonParser().parse(reader);
		// Anything other than a non-empty array leaves the list and adapter untouched.
		if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				// Appends without clearing, so each call adds to the rows already shown.
				mList.add(array.get(i).getAsJsonObject());
			}

			helianAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks the adapter to stop playing once the fragment is no longer visible.
		helianAdapter.stopPlay();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_ok) {
			Intent intent = new Intent(getActivity(), SubtopicListActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_back) {
			((ChildFragmentActivity)getActivity()).onBackPressed();
		}

	}

}
