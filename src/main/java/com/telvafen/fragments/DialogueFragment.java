/*
 * Shows a course's dialogue lines in a list and plays each line's segment of a shared voice
 * recording. The course JSON arrives as the "data" argument and is parsed in onCreate. initView
 * then builds the header and footer, requests the dialogue rows over the network, and prepares the
 * recording for the stored speed. Tapping a row plays that row's start/end range, with the speed
 * button's tag choosing between the normal and special offsets. The speed button swaps recordings
 * and saves the choice through InitHelper, and the VoicePlayer singleton is stopped and destroyed
 * on detach.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.DialogueAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Constant;
import com.main.utils.JsonParseUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.main.utils.VoicePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogueFragment extends Fragment implements View.OnClickListener {
	/**
	 * Parsed once in onCreate and read by the view setup, network and voice methods. It must carry
	 * "title", "tips", "id" and an "extras" object keyed by the speed constants.
	 */
	JsonObject json_course = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so json_course is set by the time initView reads it.
		json_course=new JsonParseUtils(getArguments().getString("data")).getJsonObject();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_dialogue, null);
		mVoicePlayer = VoicePlayer.getInstance();
		mVoicePlayer.addPlayerPauseListener(mPauseListener);
		initView(view);	
		return view;
	}

	TextView tv_together;
	Button btn_back;
	ListView listView;
	ImageButton ibtn_speed;
	protected void initView(View view) {
		tv_together = (TextView) view.findViewById(R.id.tv_together);
		tv_together.setOnClickListener(this);

		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setText(json_course.get("title").getAsString());
		listView = (ListView) view.findViewById(R.id.listview);
		
		ibtn_speed = (ImageButton) view.findViewById(R.id.ibtn_speed);
		ibtn_speed.setOnClickListener(this);
		
		// The adapter wraps mList itself, so rows added later by addDialogueTask appear once
		// notifyDataSetChanged is called.
		mAdapter = new DialogueAdapter(getActivity(), mList);
		mAdapter.setOnChatAdapterListener(mDialogueViewClickListener);
		
		// The header and footer are added before setAdapter, because older Android versions reject
		// addHeaderView after an adapter is set.
		setHeaderView();
		listView.setAdapter(mAdapter);
		addDialogueTask();
		// An empty stored value means no speed was chosen yet, so the normal recording loads.
		// After a user picks the special speed, "voice_special" is stored and that recording loads
		// next time.
		loadVoiceFile(json_course,InitHelper.getInstance().get(key_speed).equals("")?NORMAL_SPEED:InitHelper.getInstance().get(key_speed));
		// The button tag set here is what onClick and the row listener read as the current speed,
		// so it must match the file just loaded.
		if( ! InitHelper.getInstance().get(key_speed).equals("") && InitHelper.getInstance().get(key_speed).equals(SPECIAL_SPEED)){
			ibtn_speed.setImageResource(R.drawable.ic_man);
			ibtn_speed.setTag(SPECIAL_SPEED);
		}else{
			ibtn_speed.setImageResource(R.drawable.ic_kuai);
			ibtn_speed.setTag(NORMAL_SPEED);			
		}
	}
	
	protected void setHeaderView() {
		View view_header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_dialogue, null);
		TextView tv_title = (TextView) view_header.findViewById(R.id.tv_tips);
		// dip2px turns dp into pixels: 12dp goes on top and bottom, 4dp on the sides, and the
		// footer uses 4dp on all sides.
		int padding_top_bottom = new Utils().dip2px(12, getActivity());
		int padding_left_right = new Utils().dip2px(4, getActivity());
		
		tv_title.setPadding(padding_left_right, padding_top_bottom, padding_left_right, padding_top_bottom);
		tv_title.setText(json_course.get("title").getAsString());
		listView.addHeaderView(view_header);
		
		View view_footer = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tips_dialogue, null);
		TextView tv_tips = (TextView) view_footer.findViewById(R.id.tv_tips);
		tv_tips.setText(json_course.get("tips").getAsString());
		tv_tips.setPadding(padding_left_right, padding_left_right, padding_left_right, padding_left_right);
		listView.addFooterView(view_footer);
	}

	VoicePlayer mVoicePlayer;
	List<JsonObject> mList = new ArrayList<JsonObject>();
	DialogueAdapter mAdapter =null;

	protected void addDialogueTask() {
		String url = Urls.getDialogueList(InitHelper.getInstance().getMid(),json_course.get("id").getAsInt()+"");
		MyHandler.putTask(new Task( new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				// The response is read as a JSON array whose elements are appended in order. mList
				// is never cleared, so each call adds to the existing rows.
				JsonArray array = new JsonParseUtils(objs[0].toString()).getJsonArray();
				for (int i = 0; i < array.size(); i++) {
					mList.add(array.get(i).getAsJsonObject());
				}
				mAdapter.notifyDataSetChanged();				
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getSimpleDialog(getActivity())));
	}

	/**
	 * InitHelper key holding the last chosen speed, one of the two constants below.
	 */
	String key_speed="voice_speed";
	public static final String NORMAL_SPEED="voice_normal";
	public static final String SPECIAL_SPEED="voice_special";
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			getActivity().onBackPressed();
			break;
		case R.id.tv_together:
			Bundle bundle=new Bundle();
			ChatSettingFragment chatSettingFragment=new ChatSettingFragment();
			bundle.putString("course", getArguments().getString("data"));
			// The next fragment gets the raw course JSON plus the rows loaded so far, serialized
			// with Gson.
			bundle.putString("dialogue", new Gson().toJson(mList));
			chatSettingFragment.setArguments(bundle);
			((ChildFragmentActivity) getActivity()).addFragmentBackstack(chatSettingFragment,"selectonlineuser");
			break;	
		case R.id.ibtn_speed:
			// Playback stops and the highlight is cleared (-1) before switching, since row offsets
			// differ between the two recordings.
			mVoicePlayer.stop();
			mAdapter.setPostion(-1);
			mAdapter.notifyDataSetChanged();
			// A special tag switches to normal; any other tag, including null, switches to
			// special.
			if(arg0.getTag()!=null && arg0.getTag().equals(SPECIAL_SPEED)){
				ibtn_speed.setImageResource(R.drawable.ic_kuai);
				ibtn_speed.setTag(NORMAL_SPEED);
				loadVoiceFile(json_course, NORMAL_SPEED);
				InitHelper.getInstance().put(key_speed, NORMAL_SPEED);
			}else{
				ibtn_speed.setImageResource(R.drawable.ic_man);
				ibtn_speed.setTag(SPECIAL_SPEED);
				loadVoiceFile(json_course, SPECIAL_SPEED);
				InitHelper.getInstance().put(key_speed, SPECIAL_SPEED);
			}
			break;
		default:
			break;
		}
	}
		
	// Uses the cached voice file when present, otherwise downloads it first.
	protected void loadVoiceFile(JsonObject object,String type) {
		// The URL is picked from extras by speed key, and the cache name is the MD5 of that URL,
		// so each recording maps to one file in the voice cache folder.
		String url=object.get("extras").getAsJsonObject().get(type).getAsString();
		String path = Constant.VOICE_CACHE_FOLDER + "/" + MD5Util.getMD5String(url);
		boolean load=false;
		if (!path.equals("")) {
			File file = new File(path);
			// A zero-length file counts as missing, so the download runs again.
			if (file.exists() && file.length()>0) {
				String localUrl = new File(path).getAbsolutePath();
				mVoicePlayer.initLocalVoiceUri(getActivity(), localUrl,new VoicePlayer.PlayerCompletedListener() {
					@Override
					public void complete() {
					}
				});
				load=true;
			}
		}

		// With no usable cache, a TYPE_GET_VOICE_FILE task downloads the file, shows a progress
		// dialog whose text depends on the speed, and passes the local path to handMsg as objs[0].
		if( path.equals("") || ! load)
			MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				String localUrl = objs[0].toString();
				mVoicePlayer.initLocalVoiceUri(getActivity(), localUrl,new VoicePlayer.PlayerCompletedListener() {
					@Override
					public void complete() {
					}
				});
			}
		}, url, null, Task.TYPE_GET_VOICE_FILE, MyDialog.getInstance().getDialog(getActivity(),type.equals(NORMAL_SPEED)?"正在下载录音":"正在下载慢速录音")));
	}

	@Override
	public void onDetach() {
		// VoicePlayer is a shared singleton, so playback has to be ended here or it would outlive
		// the fragment.
		if(mVoicePlayer!=null){
			mVoicePlayer.stop();
			mVoicePlayer.destroyPlay();
		}
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		mVoicePlayer = VoicePlayer.getInstance();
		mVoicePlayer.addPlayerPauseListener(mPauseListener);
		super.onAttach(activity);
	}

	VoicePlayer.PlayerPauseListener mPauseListener=new VoicePlayer.PlayerPauseListener() {
		
		@Override
		public void onPause(int pos) {
			// Position -1 means no row is highlighted, so a pause resets the list's play state.
			mAdapter.setPostion(-1);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	DialogueAdapter.DialogueViewClickListener mDialogueViewClickListener=new DialogueAdapter.DialogueViewClickListener() {
		
		@Override
		public void onAdapterControlClick(View view, int pos) {
			// The row's tag holds its JSON. A row with normal_start 1200 and normal_end 3400 plays
			// that range of the normal recording unless the speed tag is special.
			JsonObject object=(JsonObject) view.getTag();
			mAdapter.setPostion(pos);
			if(ibtn_speed.getTag()!=null && ibtn_speed.getTag().equals(SPECIAL_SPEED)){
				int start = object.get("special_start").getAsInt();
				int end = object.get("special_end").getAsInt();
				mVoicePlayer.play(start,end,pos,SPECIAL_SPEED);
			}else{
				int start = object.get("normal_start").getAsInt();
				int end = object.get("normal_end").getAsInt();
				mVoicePlayer.play(start,end,pos,NORMAL_SPEED);
			}
			mAdapter.notifyDataSetChanged();
		}
	};
	
}
