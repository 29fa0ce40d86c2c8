/*
 * Runs one timed speaking-practice chat with a partner whose profile arrives as JSON in the "user"
 * argument. Text and voice messages go out through the host ChildFragmentActivity's chat
 * connection, and incoming ones come back through mChatListener; both kinds are appended to mList,
 * written to DBHelper under chatid, and shown by ChatAdapter. Voice rows carry a per-row playback
 * state that the adapter keeps, and background download and upload results reach the UI through
 * mHandler. A Timer counts the practice down from the partner's "shichang" minutes and also posts
 * to mHandler. The inner Dialogues class fills a slide-in panel with the course's dialogue lines
 * and preloads its audio for segment playback through the shared VoicePlayer.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.ChatAdapter;
import com.example.push_adapter.DialogueAdapter;
import com.example.push_listener.OnKeyDownClickListener;
import com.example.push_listener.OnResumeListener;
import com.example.service.ChatService;
import com.example.sql.DBHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.anim.ShowHiddenAnimation;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.HttpManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.VoiceMessageMakerHandler;
import com.main.utils.Constant;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.MD5Util;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.main.utils.VoicePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Several listeners are registered with the activity in onCreate and removed in onDetach, so the
 * activity must be a ChildFragmentActivity for its whole life.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

	StringBuilder builder = new StringBuilder();
	ListView listView;
	TextView tv;
	EditText et;
	TextView tv_send;
	Button btn_back;
	List<JsonObject> mList = new ArrayList<JsonObject>();
	ChatAdapter mAdapter = null;
	String chatid = "";
	JsonObject profile_other, profile_mine;
	View view_huifu;
	ImageView img_voice;
	RecordUtil recordUtil;
	/**
	 * Remaining practice time in seconds, set in onCreate and decremented by the countdown timer's
	 * thread.
	 */
	private int length = 0;
	DBHelper mDbHelper;
	RecordUtil mRecordUtil;
	List<JsonObject> list_dialogue = new ArrayList<JsonObject>();
	Button btn_ok;
	ImageButton ibtn_slide;
	ImageButton ibtn_slide_2;
	ListView list_course;
	View layout_course;
	DialogueAdapter mDialogueAdapter;
	ShowHiddenAnimation mShowHiddenAnimation;
	JsonObject object_course = null;
	Dialog connectionDialog = null;
	VoiceMessageMakerHandler voiceMessageMakerHandler;
	VoicePlayer mVoicePlayer;
	Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new DBHelper(getActivity());
		mVoicePlayer = VoicePlayer.getInstance();
		recordUtil = new RecordUtil(getActivity());
		mVoicePlayer.addPlayerPauseListener(mPauseListener);
		// The "user" argument must hold JSON with at least "chatid", "mid", "shichang" and
		// "screen_name", because those fields are read with no presence check.
		profile_other = new JsonParseUtils(getArguments().getString("user")).getJsonObject();
		chatid = profile_other.get("chatid").getAsString();
		profile_mine = new JsonParseUtils(InitHelper.getInstance().get(InitHelper.PROFILESTRING)).getJsonObject();
		((ChildFragmentActivity) getActivity()).setChatListener(mChatListener);
		mRecordUtil = new RecordUtil(getActivity());
		// Minutes are turned into seconds for the countdown, so a "shichang" of 5 gives 300 ticks
		// of one second each.
		length = profile_other.get("shichang").getAsInt() * 60;
		((ChildFragmentActivity) getActivity()).addOnKeyDownClickListener(mOnKeyDownClickListener);

		((ChildFragmentActivity) getActivity()).addOnresumeListener(onResumeListener);
		// The "course" argument is optional; object_course stays null without it.
		if (getArguments().containsKey("course")) {
			object_course = new JsonParseUtils(getArguments().getString("course")).getJsonObject();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run before loadChatList, because loadChatList uses mAdapter, btn_ok and
		// view_huifu, which initView sets up.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chat, null);
		initView(view);
		loadChatList();
		return view;
	}

	protected void initView(View view) {
		listView = (ListView) view.findViewById(R.id.listview);
		tv = (TextView) view.findViewById(R.id.tv_name);
		et = (EditText) view.findViewById(R.id.et_text);
		et.addTextChangedListener(mTextWatcher);
		tv_send = (TextView) view.findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		view_huifu = view.findViewById(R.id.view_huifu);
		img_voice = (ImageView) view.findViewById(R.id.img_voice);
		img_voice.setOnClickListener(this);
		btn_back.setText("和" + profile_other.get("screen_name").getAsString() + "练习中...");
		mAdapter = new ChatAdapter(getActivity(), mList, profile_other, profile_mine);
		mAdapter.setOnChatAdapterListener(mChatAapterListener);
		listView.setAdapter(mAdapter);
		voiceMessageMakerHandler = new VoiceMessageMakerHandler(getActivity(), view.findViewById(R.id.view_record), voiceMessageMakerListener, mRecordUtil);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		ibtn_slide = (ImageButton) view.findViewById(R.id.ibtn_slide);
		ibtn_slide.setOnClickListener(this);
		ibtn_slide_2 = (ImageButton) view.findViewById(R.id.ibtn_slide_2);
		ibtn_slide_2.setOnClickListener(this);
		layout_course = view.findViewById(R.id.layout_course);
		list_course = (ListView) view.findViewById(R.id.list_course);
		initLayoutCourseLayoutParams();
		// The dialogue list is cleared before Dialogues loads into it, so a recreated view does
		// not stack a second copy of the course lines.
		list_dialogue.clear();
		// With no "course_id" an empty id is passed, and addDialogueTask then returns at once,
		// leaving the panel with only its header and footer.
		new Dialogues().addDialogueTask(profile_other.has("course_id") ? profile_other.get("course_id").getAsString() : "");
	}

	protected void initLayoutCourseLayoutParams() {
		// Both sizes come from the screen width: with a 1080-pixel-wide screen where 60dp converts
		// to 180px and 120dp to 360px, the panel gets 900 by 720.
		int width = getActivity().getResources().getDisplayMetrics().widthPixels - new Utils().dip2px(60, getActivity());
		int height = getActivity().getResources().getDisplayMetrics().widthPixels - new Utils().dip2px(120, getActivity());
		mShowHiddenAnimation = new ShowHiddenAnimation(layout_course, new int[] { width, height }, getActivity());

	}

	/**
	 * A "type" argument of 0 opens a finished conversation read-only from the database; any other
	 * case starts the live countdown and shows the reply bar.
	 */
	protected void loadChatList() {
		if (getArguments().containsKey("type") && getArguments().getInt("type") == 0) {
			List<JsonObject> temp = new DBHelper(getActivity()).getChats(chatid);
			mList.clear();
			mList.addAll(temp);
			mAdapter.notifyDataSetChanged();
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok.setText(getString(R.string.lianxijieshu));
			view_huifu.setVisibility(View.INVISIBLE);
		} else {
			startDaojishi();
			view_huifu.setVisibility(View.VISIBLE);
		}
	}

	protected void postVoiceMessage(HashMap<String, String> params, final int position) {
		// Queues a multipart upload of the recorded file; the callback's first value is the server
		// URL, or an empty string when the upload failed.
		MyHandler.putTask(new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				String url = objs[0].toString();
				updateVoiceMessageUploaded(url, position);
			}
		}, Urls.postVoiceMessage(), params, Task.TYPE_MULTIPART_DATA_PARAMS, null));
	}

	protected void updateVoiceMessageUploaded(String url, final int position) {
		// An empty URL marks the row with state 2 and nothing is sent to the partner.
		if (url.equals("")) {
			mAdapter.setCurrentPosition(position, 2);
			mAdapter.notifyDataSetChanged();
		} else {
			// On success the row's JSON gets the remote URL as "voice", and that whole object is
			// sent, so the partner receives a downloadable link rather than the local path.
			JsonObject object = (JsonObject) mAdapter.getItem(position);
			object.addProperty("voice", url);
			((ChildFragmentActivity) getActivity()).sendMessage(object.toString());
		}
	}

	protected void loadVoiceMessage(final String url, final int pos) {
		// Downloads on a worker thread and reports back through mHandler: -500 with the row index
		// on failure, -300 on success, which clears the adapter's current row.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpManager.getSndRequestByHttpUrl(url);
				Message msg = new Message();
				if (result.equals("")) {
					msg.what = -500;
					msg.arg1 = pos;
				} else {
					msg.what = -300;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	protected void startRecordVoice() {
		// A user with no mid is shown the registration dialog and cannot record.
		if (InitHelper.getInstance().getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
			return;
		}
		voiceMessageMakerHandler.hiddenLayout(view_huifu);
		voiceMessageMakerHandler.startRecord();
		JsonObject object = new JsonObject();
		// Tells the partner a recording is under way, so their side can show an activity row.
		object.addProperty("action", ChatMessageHandler.ACTION_RECORDING);
		object.addProperty("from", profile_mine.get("mid").getAsString());
		object.addProperty("to", profile_other.get("mid").getAsString());
		((ChildFragmentActivity) getActivity()).sendMessage(object.toString());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_send) {
			// Sends the typed text, appends it locally, and stores it in the database with the
			// current time; the row comes from the local copy, not from the server echo.
			JsonObject object = new JsonObject();
			object.addProperty("from", InitHelper.getInstance().getMid());
			object.addProperty("to", profile_other.get("mid").getAsString());
			object.addProperty("msg", et.getText().toString());
			mList.add(object);
			((ChildFragmentActivity) getActivity()).sendMessage(object.toString());
			// Clearing the field fires mTextWatcher again, which may send another typing notice
			// under its five-second rule.
			et.setText("");
			new DBHelper(getActivity()).insertChat(chatid, profile_other.get("mid").getAsString(), object.toString(), System.currentTimeMillis());
			mAdapter.notifyDataSetChanged();
			// Scrolls to the newest row, index count minus one.
			listView.setSelection(mAdapter.getCount() - 1);
		} else if (v.getId() == R.id.img_voice) {
			startRecordVoice();
		} else if (v.getId() == R.id.btn_back) {
			// Any "type" argument, including the one mHandler adds when time runs out, lets the
			// user leave without confirmation; during a live session the dialog asks first.
			if (getArguments().containsKey("type")) {
				getActivity().onBackPressed();
			} else {
				MyDialog.getInstance().getOptionalDialog(getActivity(), "退出当前页？", "退出", "取消", "当前对练时间还没有结束，是否退出？", new MyDialog.MyDialogCallback() {

					@Override
					public void onItemClick(int position, Object object) {
						// Position 1 is the confirm choice; the end-of-practice action is sent
						// after onBackPressed, and sendAction sends nothing if the fragment is no
						// longer attached by then.
						if (position == 1) {
							((ChildFragmentActivity) getActivity()).onBackPressed();
							sendAction(ChatMessageHandler.ACTION_JIESHUDUILIAN_NORMAL);
						}
					}
				});
			}
		} else if (v.getId() == R.id.ibtn_slide) {
			mShowHiddenAnimation.showViewFromRight_Left();
			// When the course list is already showing, the panel is shown and then hidden again,
			// so this button works as a toggle.
			if (list_course.getVisibility() == View.VISIBLE) {
				mShowHiddenAnimation.hideViewFromLeft_Right();
			}
		} else if (v.getId() == R.id.ibtn_slide_2) {
			mShowHiddenAnimation.showViewFromRight_Left();
		}
	}

	protected void sendAction(int action) {
		// Guards callbacks that can run after the fragment has been detached.
		if (getActivity() == null) {
			return;
		}
		JsonObject object = new JsonObject();
		object.addProperty("from", InitHelper.getInstance().getMid());
		object.addProperty("to", profile_other.get("mid").getAsString());
		object.addProperty("action", action);
		object.addProperty("chatid", chatid);
		((ChildFragmentActivity) getActivity()).sendMessage(object.toString());
	}

	public String getActionNameById(int actionId) {
		// Returns the display text for a partner-activity action id, or an empty string for any
		// other id, including the control actions this class sends.
		return actionId == ChatMessageHandler.ACTION_LISTENTING_MESSAGE ? getString(R.string.action_listening_message) : actionId == ChatMessageHandler.ACTION_TYPE_TEXT ? getString(R.string.action_type_text) : actionId == ChatMessageHandler.ACTION_RECORDING ? getString(R.string.action_recording)
				: actionId == ChatMessageHandler.ACTION_LISTENTING_RECORDING ? getString(R.string.action_listening_recording) : actionId == ChatMessageHandler.ACTION_RE_RECORDING ? getString(R.string.action_re_recording)
						: actionId == ChatMessageHandler.ACTION_THINKING ? getString(R.string.action_thinking) : actionId == ChatMessageHandler.ACTION_MSG_SENDING ? getString(R.string.action_msg_sending) : "";
	}

	protected void addActionToListView(int action) {
		// A row holding only "action" is rendered by ChatAdapter as a status line, not as a
		// message.
		JsonObject object = new JsonObject();
		object.addProperty("action", action);
		mList.add(object);
		mAdapter.notifyDataSetChanged();
	}

	// Counts down once per second; the handler shows the remaining time and ends the practice at zero
	public void startDaojishi() {
		btn_ok.setVisibility(View.VISIBLE);
		// A second call only makes btn_ok visible again; the mTimer check keeps exactly one
		// countdown running.
		if (mTimer != null) {
			return;
		}
		final Timer timer = new Timer();
		mTimer = timer;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// The first tick runs with no delay, so a 300-second session posts 299 at once and
				// 0 after 299 more seconds, at which point the task and the timer both stop.
				length = length - 1;
				mHandler.sendEmptyMessage(length);
				if (length <= 0) {
					cancel();
					timer.cancel();
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Status codes are negative so that they never clash with the countdown's values, which are 0
	 * or above for any positive starting time.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == -200) {
				// The -200 message carries the download result as a file path for recordUtil to
				// play, and row state 4 marks that row as playing.
				String s = msg.obj == null ? "" : msg.obj.toString();
				int pos = msg.arg1;
				recordUtil.play(s, mrecordCompletedListener);
				mAdapter.setCurrentPosition(pos, 4);
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == -500) {
				final int pos = msg.arg1;
				mAdapter.setCurrentPosition(pos, 2);
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == -300) {
				mAdapter.setCurrentPosition(-1);
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == 0) {
				addActionToListView(ChatMessageHandler.ACTION_TIME_END);
				// Adding a "type" key marks the session as over, so the back button and back key
				// then leave without the confirmation dialog.
				getArguments().putString("type", "1");
			} else {
				int length = msg.what;
				// Any other value is the remaining seconds, formatted by Utils.getDaojishi into
				// the btn_ok label.
				btn_ok.setText(Utils.getDaojishi(length));
			}
		}

	};

	protected void reConnectChatServer() {
		// The dialog stays open until a chat state of 1 arrives and dismissConnectionDialog closes
		// it.
		connectionDialog = MyDialog.getInstance().getDialog(getActivity(), "正在尝试重新连接....");
		((ChildFragmentActivity) getActivity()).getChatService().reConnection();
	}

	protected void dismissConnectionDialog() {
		// Only a reconnect started here adds the reconnection row; connectionDialog is nulled so
		// that later state-1 events add nothing more.
		if (connectionDialog != null) {
			addActionToListView(ChatMessageHandler.ACTION_RECONNECTION);
			connectionDialog.dismiss();
			connectionDialog = null;
		}
	}

	ChatService.ChatListener mChatListener = new ChatService.ChatListener() {
		@Override
		public void stateChange(IoSession session, String message, int state) {
			// Messages whose "from" equals my own mid are ignored, so server echoes of my own
			// messages are not added twice.
			JsonObject object = new JsonParseUtils(message).getJsonObject();
			if (object.has("from")) {
				String from = object.get("from").getAsString();
				if (!(profile_mine.get("mid").getAsString()).equals(object.get("from").getAsString())) {
					// A match request that arrives in the middle of practice is answered at once
					// with a decline: the same object is reused with "to" and "from" swapped.
					if (object.has("action") && object.get("action").getAsInt() == ChatMessageHandler.ACTION_MATCH) {
						object.addProperty("to", from);
						object.addProperty("from", InitHelper.getInstance().getMid());
						object.addProperty("action", ChatMessageHandler.ACTION_DECLINE_MATCH);
						((ChildFragmentActivity) getActivity()).sendMessage(object.toString());
					} else {
						mList.add(object);
						InfoPrinter.printLog(new Gson().toJson(profile_other));
						mDbHelper.insertChat(chatid, profile_other.get("mid").getAsString(), object.toString(), System.currentTimeMillis());
						mAdapter.notifyDataSetChanged();
						listView.setSelection(mAdapter.getCount() - 1);

						if (object.has("voice")) {
							// An incoming voice row is marked state 1 while it downloads;
							// loadVoiceMessage later sets it to 2 on failure or clears it on
							// success.
							mAdapter.setCurrentPosition(mAdapter.getCount() - 1, 1);
							mAdapter.notifyDataSetChanged();
							loadVoiceMessage(object.get("voice").getAsString(), mAdapter.getCount() - 1);
						}
					}
				}
			} else if (object.has("action") && object.get("action").getAsInt() == ChatMessageHandler.ACTION_DISCONNECTION_MINE) {
				mList.add(object);
				InfoPrinter.printLog(new Gson().toJson(profile_other));
				mDbHelper.insertChat(chatid, profile_other.get("mid").getAsString(), object.toString(), System.currentTimeMillis());
				mAdapter.notifyDataSetChanged();
				listView.setSelection(mAdapter.getCount() - 1);
			}
			// Every message carrying state 1 closes a pending reconnect dialog, whatever the
			// message says.
			if (state == 1) {
				dismissConnectionDialog();
			}
		}

	};

	/**
	 * Static, so the typing throttle is shared by all instances of this fragment and kept across
	 * them.
	 */
	private static long last_type_time = 0L;
	VoiceMessageMakerHandler.VoiceMessageMakerListener voiceMessageMakerListener = new VoiceMessageMakerHandler.VoiceMessageMakerListener() {
		@Override
		public void StateChanged(int status, Object obj) {
			// Cancel and send both restore the reply bar that startRecordVoice hid.
			if (status == VoiceMessageMakerHandler.CANCEL_RECORD) {
				voiceMessageMakerHandler.showLayout(view_huifu);
			} else if (status == VoiceMessageMakerHandler.SEND_RECORD) {

				// For SEND_RECORD, obj is a JsonObject whose "voice" holds the local recording
				// path; that path is uploaded, and the local copy of the row keeps it.
				JsonObject object = (JsonObject) obj;
				object.addProperty("from", profile_mine.get("mid").getAsString());
				object.addProperty("to", profile_other.get("mid").getAsString());
				voiceMessageMakerHandler.showLayout(view_huifu);
				mList.add(object);
				mAdapter.notifyDataSetChanged();
				listView.setSelection(mAdapter.getCount() - 1);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("voice", object.get("voice").getAsString());
				// The upload callback finds its row again by this index, so the row stays
				// addressable as long as mList only grows.
				postVoiceMessage(params, mAdapter.getCount() - 1);
				DBHelper mDbHelper = new DBHelper(getActivity());
				mDbHelper.insertChat(chatid, profile_other.get("mid").getAsString(), object.toString(), System.currentTimeMillis());
				listView.setSelection(mAdapter.getCount() - 1);
			}

		}
	};
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The very first change of all sends a typing notice; later ones send only when more
			// than 5 seconds have passed since the previous change and start differs from before
			// by at least 3, for example start 10, before 0 after a 6-second pause.
			if (last_type_time == 0) {
				sendAction(ChatMessageHandler.ACTION_TYPE_TEXT);
			} else if (System.currentTimeMillis() - last_type_time > 5 * 1000 && Math.abs(start - before) >= 3) {
				sendAction(ChatMessageHandler.ACTION_TYPE_TEXT);
			}
			// Every change restarts the 5-second window, so steady typing sends no repeat notices.
			last_type_time = System.currentTimeMillis();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	ChatAdapter.ChatAapterListener mChatAapterListener = new ChatAdapter.ChatAapterListener() {
		@Override
		public void onAdapterControlClick(View view, int pos) {
			// Each clickable view holds its row's JSON as its tag.
			JsonObject object = (JsonObject) view.getTag();
			if (view.getId() == R.id.tv_a || view.getId() == R.id.tv_b) {
				// Clears the highlighted row before playVoice marks the new one.
				mAdapter.setCurrentPosition(-1);
				playVoice(object.get("voice").getAsString(), pos);
			} else if (view.getId() == R.id.tv_content) {
				// Tapping a row's content starts a reconnect to the chat server.
				reConnectChatServer();
			}
		}
	};

	VoicePlayer.PlayerCompletedListener mCompletedListener = new VoicePlayer.PlayerCompletedListener() {

		@Override
		public void complete() {
		}
	};
	RecordUtil.PlayerCompletedListener mrecordCompletedListener = new RecordUtil.PlayerCompletedListener() {

		@Override
		public void complete() {
			// When playback ends, no row is current and state 5 is set.
			mAdapter.setCurrentPosition(-1, 5);
			mAdapter.notifyDataSetChanged();
		}

	};
	OnKeyDownClickListener mOnKeyDownClickListener = new OnKeyDownClickListener() {

		@Override
		public void onBack(int keyCode) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Same rule as the back button: without a "type" argument the user must confirm
				// before leaving an unfinished session.
				if (!getArguments().containsKey("type")) {
					MyDialog.getInstance().getOptionalDialog(getActivity(), "退出当前页？", "退出", "取消", "当前对练时间还没有结束，是否退出？", new MyDialog.MyDialogCallback() {

						@Override
						public void onItemClick(int position, Object object) {
							if (position == 1) {
								((ChildFragmentActivity) getActivity()).onBackPressed();
								sendAction(ChatMessageHandler.ACTION_JIESHUDUILIAN_NORMAL);
							}
						}
					});
				} else {
					((ChildFragmentActivity) getActivity()).onBackPressed();
				}
			}
		}

	};

	OnResumeListener onResumeListener = new OnResumeListener() {

		@Override
		public void onResume() {
			// Reloads the conversation from the database on every resume, replacing what is in
			// memory, so rows that were shown but not stored disappear.
			List<JsonObject> temp = new DBHelper(getActivity()).getChats(chatid);
			mList.clear();
			mList.addAll(temp);
			mAdapter.notifyDataSetChanged();
		}

	};
	VoicePlayer.PlayerPauseListener mPauseListener = new VoicePlayer.PlayerPauseListener() {

		@Override
		public void onPause(int pos) {
			// Any pause of the shared player clears the highlight in the course dialogue list.
			mDialogueAdapter.setPostion(-1);
			mDialogueAdapter.notifyDataSetChanged();
		}

	};

	protected void playVoice(final String url, final int pos) {
		// A URL that does not begin with "http" is treated as a local file path, such as my own
		// recording before upload, and played directly.
		if (!(url.startsWith("http"))) {
			mAdapter.setCurrentPosition(pos, 4);
			mAdapter.notifyDataSetChanged();
			recordUtil.play(url, mrecordCompletedListener);
		} else {
			// Remote voice is cached under the MD5 of its URL; only a non-empty cached file is
			// played without a download.
			String localpath = Constant.VOICE_CACHE_FOLDER + "/" + MD5Util.getMD5String(url);
			File file = new File(localpath);
			if (file != null && file.exists() && file.length() > 0) {
				mAdapter.setCurrentPosition(pos, 4);
				mAdapter.notifyDataSetChanged();
				recordUtil.play(localpath, mrecordCompletedListener);
			} else {
				mAdapter.setCurrentPosition(pos, 1);
				mAdapter.notifyDataSetChanged();
				new Thread(new Runnable() {

					@Override
					public void run() {
						String result = HttpManager.getSndRequestByHttpUrl(url);
						// An empty result means the download failed; otherwise the result is
						// passed through mHandler as the path to play.
						if (result.equals("")) {
							Message msg = new Message();
							msg.what = -500;
							msg.arg1 = pos;
							msg.obj = url;
							mHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = -200;
							msg.arg1 = pos;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					}
				}).start();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its thread no longer posts to mHandler after the fragment is
		// gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((ChildFragmentActivity) getActivity()).removeOnKeyDownClickListener();
		((ChildFragmentActivity) getActivity()).setChatListener(null);
		((ChildFragmentActivity) getActivity()).removeResumeListener();
		if (mVoicePlayer != null) {
			mVoicePlayer.stop();
			mVoicePlayer.destroyPlay();
			mVoicePlayer.addPlayerPauseListener(null);
		}
		if (recordUtil != null) {
			recordUtil.stopPlay();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Registered again in onCreate; both point the shared VoicePlayer at this fragment's
		// mPauseListener.
		mVoicePlayer = VoicePlayer.getInstance();
		mVoicePlayer.addPlayerPauseListener(mPauseListener);
		super.onAttach(activity);
	}

	/**
	 * Owns the course panel: its adapter over list_dialogue, a header with the topic or course
	 * title, a footer with tips, and loading of the course JSON and its slow audio track.
	 */
	protected class Dialogues {
		TextView tv_title_footer;
		TextView tv_title_header;
		TextView tv_tips_footer;
		JsonObject json_course;

		DialogueAdapter.DialogueViewClickListener mDialogueViewClickListener = new DialogueAdapter.DialogueViewClickListener() {

			@Override
			public void onAdapterControlClick(View view, int pos) {
				JsonObject object = (JsonObject) view.getTag();
				// Highlights the tapped line and plays only the slice from special_start to
				// special_end of the preloaded "voice_special" audio.
				mDialogueAdapter.setPostion(pos);
				int start = object.get("special_start").getAsInt();
				int end = object.get("special_end").getAsInt();
				mVoicePlayer.play(start, end, pos, "voice_special");
				mDialogueAdapter.notifyDataSetChanged();
			}

		};

		public Dialogues() {
			// Header and footer are added before setAdapter, which ListView requires on older
			// Android versions.
			mDialogueAdapter = new DialogueAdapter(getActivity(), list_dialogue);
			mDialogueAdapter.setOnChatAdapterListener(mDialogueViewClickListener);
			setHeaderView();
			list_course.setAdapter(mDialogueAdapter);
		}

		protected void setHeaderView() {
			View view_dialogue_footer = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tips_dialogue, null);
			tv_tips_footer = (TextView) view_dialogue_footer.findViewById(R.id.tv_tips);
			int padding = new Utils().dip2px(4, getActivity());
			tv_tips_footer.setPadding(padding, padding, padding, padding);
			tv_tips_footer.setTextColor(Color.parseColor("#ffffff"));
			list_course.addFooterView(view_dialogue_footer);

			tv_title_footer = (TextView) view_dialogue_footer.findViewById(R.id.tv_title);
			tv_title_footer.setTextColor(Color.parseColor("#ffffff"));
			// The footer title is hidden; only the tips text in the footer is shown.
			tv_title_footer.setVisibility(View.INVISIBLE);

			View view_dialogue_header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_dialogue, null);
			tv_title_header = (TextView) view_dialogue_header.findViewById(R.id.tv_tips);

			int padding_top_bottom = new Utils().dip2px(12, getActivity());
			int padding_left_right = new Utils().dip2px(4, getActivity());
			tv_title_header.setPadding(padding_left_right, padding_top_bottom, padding_left_right, padding_top_bottom);
			tv_title_header.setTextColor(Color.parseColor("#ffffff"));

			list_course.addHeaderView(view_dialogue_header);
			// The header first shows the partner's topic, and a course title replaces it once the
			// course loads.
			if (profile_other != null && profile_other.has("huati")) {
				tv_title_header.setText(profile_other.get("huati").getAsString());
			}
		}

		public void addDialogueTask(String id) {
			// An empty id means there is no course, so no cache lookup or request is made.
			if (id.equals("")) {
				return;
			}
			final String url = Urls.getCourseDialogue(id);
			String cache = CacheManager.getInstance().get(url);
			json_course = new JsonParseUtils(cache).getJsonObject();
			// Cached JSON counts as valid only when it has "id"; it must then also hold
			// "dialogue", "tips", "title" and "extras", which are read with no checks.
			if (json_course.has("id")) {
				JsonArray array = json_course.get("dialogue").getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					list_dialogue.add(array.get(i).getAsJsonObject());
				}
				mDialogueAdapter.notifyDataSetChanged();
				tv_tips_footer.setText(json_course.get("tips").getAsString());
				tv_tips_footer.setVisibility(View.VISIBLE);
				tv_title_header.setText(json_course.get("title").getAsString());
				loadVoiceFile(json_course, "voice_special");

			} else {
				// On a cache miss the course is fetched while a loading dialog is shown.
				MyHandler.putTask(new Task(new InterfaceHandler() {

					@Override
					public void handMsg(Object... objs) {
						json_course = new JsonParseUtils(objs[0].toString()).getJsonObject();
						if (json_course.has("id")) {
							JsonArray array = json_course.get("dialogue").getAsJsonArray();
							for (int i = 0; i < array.size(); i++) {
								list_dialogue.add(array.get(i).getAsJsonObject());
							}
							mDialogueAdapter.notifyDataSetChanged();
							tv_tips_footer.setText(json_course.get("tips").getAsString());
							tv_tips_footer.setVisibility(View.VISIBLE);
							tv_title_header.setText(json_course.get("title").getAsString());
							loadVoiceFile(json_course, "voice_special");
							// Only a valid response is cached, so a failed or incomplete one is
							// requested again the next time.
							CacheManager.getInstance().putStringCache(url, objs[0].toString());
						}
					}
				}, url, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getSimpleDialog(getActivity())));
			}
		}

		protected void loadVoiceFile(JsonObject object, final String type) {
			// type names a key in the course's "extras" object that holds the audio URL, here
			// "voice_special".
			final String url = object.get("extras").getAsJsonObject().get(type).getAsString();
			final String path = Constant.VOICE_CACHE_FOLDER + "/" + MD5Util.getMD5String(url);
			if (!path.equals("")) {
				File file = new File(path);
				// A non-empty cached file is loaded into the player straight away, and no download
				// is queued.
				if (file.exists() && file.length() > 0) {
					String localUrl = new File(path).getAbsolutePath();
					mVoicePlayer.initLocalVoiceUri(getActivity(), localUrl, new VoicePlayer.PlayerCompletedListener() {

						@Override
						public void complete() {

						}
					});
					return;
				}
			}
			// Otherwise the file is downloaded with a progress dialog whose message depends on
			// type: "voice_normal" gets a plain download message and any other type a
			// slow-recording one. The callback receives the local path and loads it into the
			// player.
			MyHandler.putTask(new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... objs) {
					final String localUrl = objs[0].toString();
					mVoicePlayer.initLocalVoiceUri(getActivity(), localUrl, new VoicePlayer.PlayerCompletedListener() {

						@Override
						public void complete() {

						}
					});
				}
			}, url, null, Task.TYPE_GET_VOICE_FILE, MyDialog.getInstance().getDialog(getActivity(), type.equals("voice_normal") ? "正在下载录音" : "正在下载慢速录音")));
		}

	}
}
