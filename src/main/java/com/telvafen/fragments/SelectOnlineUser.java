/*
 * Lists online users so that one can be picked for a chat session. onCreateView builds the list,
 * registers a chat listener on the host ChildFragmentActivity and queues a request for the online
 * users of the current mid. Both that reply and chat-service messages feed the shared mList behind
 * the adapter. Picking a user passes that user's JSON and mid, plus the course and dialogue
 * arguments, to a ChatSettingFragment pushed onto the host's back stack.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.OnlineUserAdapter;
import com.example.service.ChatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class SelectOnlineUser extends Fragment implements View.OnClickListener{
	
	ListView listview;
	OnlineUserAdapter mAdapter;
	Button btn_back;
	/**
	 * Shared by the adapter and both data sources, with one raw JSON object per user.
	 */
	List<JsonObject> mList = new ArrayList<JsonObject>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_selectonlineuser, null);
		initView(view);
		// The host must be a ChildFragmentActivity, because the listener is registered through a
		// cast to it.
		setChatListener();
		loadUserTask();
		return view;
	}
	
	protected void setChatListener(){
		ChatService.ChatListener mChatListener = new ChatService.ChatListener() {
			@Override
			public void stateChange(IoSession session, String message, int state) {
				// Chat-service messages are appended without clearing, unlike the initial load,
				// and the adapter is refreshed only when the list is non-empty.
				JsonArray array = new JsonParseUtils(message).getJsonArray();
				for(int i=0;i<array.size();i++){
					mList.add(array.get(i).getAsJsonObject());
				}
				if(mList.size()>0){
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		((ChildFragmentActivity)getActivity()).setChatListener(mChatListener);
	}
	
	protected void initView(View view){
		btn_back = (Button)view.findViewById(R.id.btn_back);
		listview = (ListView)view.findViewById(R.id.listview);
		mAdapter = new OnlineUserAdapter(getActivity(), mList);
		btn_back.setOnClickListener(this);
		mAdapter.addChildClickListener(new OnlineUserAdapter.ChildClickListener() {
			
			@Override
			public void childClick(View view) {
				// The row's tag is read as the user's JsonObject, and it must contain a mid field
				// for the call below.
				JsonObject object = (JsonObject)view.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user", object.toString());
				bundle.putString("mid", object.get("mid").getAsString());
				// Missing course or dialogue arguments become empty strings, but getArguments
				// itself must return a non-null bundle.
				bundle.putString("course", getArguments().containsKey("course")?getArguments().getString("course"):"");
				bundle.putString("dialogue", getArguments().containsKey("dialogue")?getArguments().getString("dialogue"):"");
				ChatSettingFragment chatSettingFragment = new ChatSettingFragment();
				chatSettingFragment.setArguments(bundle);
				((ChildFragmentActivity)getActivity()).addFragmentBackstack(chatSettingFragment, "chatsetting");
			}
		});
		btn_back.setText(getString(R.string.xuanzelianxiquanyou));
		listview.setAdapter(mAdapter);
	}
	
	//用于获取在线用户的方法
	protected void loadUserTask(){
		String url = Urls.getOnlineUser(InitHelper.getInstance().getMid());
		MyHandler.putTask((new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				// The reply replaces the list as a whole, so repeated loads don't pile up rows.
				JsonArray array = new JsonParseUtils(objs[0].toString()).getJsonArray();
				mList.clear();
				for(int i=0;i<array.size();i++){
					mList.add(array.get(i).getAsJsonObject());
				}
				mAdapter.notifyDataSetChanged();
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getSimpleDialog(getActivity()))));
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_back){
			getActivity().onBackPressed();
		}
	}
	
	
	/**
	 * Only logs the click; picking a user goes through the adapter's child click listener set in
	 * initView.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			InfoPrinter.printLog("online user click");
		}
	};
}
