/*
 * Records a voice clip with RecordUtil and then shows a review dialog. From that dialog the clip
 * is either handed to a SenderCallback or, when no recipient is set, built into a Msg while
 * MyFollows is opened to pick one. start() stores the session fields and starts recording. Clicks
 * on its layout alternate between stopRecord and record. stopRecord plays the clip back and shows
 * the dialog. makeMessage builds the Msg from those stored fields and the recorder's state.
 * destroy releases the wake lock and drops the recorder, so it must come last.
 */
package com.example.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Msg;
import com.example.mmode.Task;
import com.example.push_listener.OnClickListener;
import com.telvafen.main.MyApplication;
import com.telvafen.main.MyFollows;
import com.telvafen.main.R;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.File;
import java.util.HashMap;

public class MessageHandler implements InterfaceHandler {

	RecordUtil record;
	/**
	 * Request code used when opening MyFollows to pick a recipient. After the pick, getMsg(tow)
	 * can fill the chosen id into the stored message.
	 */
	public static final int CODE_SELECT_USERID = 12345;
	Context context;
	Dialog dialog;
	/**
	 * Last Msg built by makeMessage; each build replaces it, and getMsg returns it.
	 */
	Msg message;;
	String sessionid;
	EditText et_keyword;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Recipient id. An empty string means none is chosen, which turns the send button into the
	 * MyFollows picker and keeps the random-send button visible.
	 */
	String tow;
	String topicid;
	String tomid;
	private String type_reply = "";
	InitHelper initHelper;
	public static final String TYPE_COMMENT = "cmt";
	public static final String TYPE_DEFAULT = "";
	public static final String TYPE_PEOPLE = "peop";
	String where = "";
	String usericon;
	String screename;
	String contentTitle = "";

	public MessageHandler(Context context, RecordUtil record, String where) {
		super();
		this.context = context;
		this.record = record;
		initHelper = InitHelper.getInstance(context);
		initDialog();
		application = (MyApplication) context.getApplicationContext();
		this.where = where;
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// Created but not acquired here; screenKeepOn and releaseScreenKeep hold and release it.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "kyq");
	}

	private void initDialog() {
		// A single Dialog instance is reused for every review, so its content view and dismiss
		// listener are replaced each time stopRecord runs.
		dialog = new Dialog(context, R.style.style_record_dialog);
	}

	MyApplication application;

	public void start(final SenderCallback callback, String tow,
			String sessionid, String topicid, View layout, String tomid) {
		this.tow = tow;
		this.tomid = tomid;
		this.sessionid = sessionid;
		this.topicid = topicid;
		// Recording starts at once. The click handler below treats a layout tag of "1" as
		// recording and "0" as idle, so the tag should already be "1" for the first click to stop
		// the recording.
		record.start();
		final ProgressBar pbar = (ProgressBar) layout
				.findViewById(R.id.pbar);
		final TextView tv_state = (TextView) layout.findViewById(R.id.stateBtn);
		tv_state.setText(context.getString(R.string.dianjijieshu));
		pbar.setVisibility(View.VISIBLE);
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tag other than "1" or "0" makes the click do nothing. A null tag throws here.
				if (v.getTag().equals("1")) {
					v.setTag("0");
					stopRecord(callback);
					pbar.setVisibility(View.GONE);
					tv_state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_action_microphone, 0, 0, 0);
					tv_state.setText(where.equals("topic") ? context
							.getString(R.string.kaishixinduihua) : context
							.getString(R.string.huifuduihua));
				} else if (v.getTag().equals("0")) {
					v.setTag("1");
					pbar.setVisibility(View.VISIBLE);
					tv_state.setText(context
							.getString(R.string.dianjijieshu));
					tv_state.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					record();
				}
			}

		});
	}

	private void record() {
		record.start();
	}

	private void stopRecord(final SenderCallback callback) {
		record.stopRec();
		// Playback starts before the dialog opens so that the progress thread below has a running
		// position to track.
		record.play();
		// Clips whose duration is under 300 are thrown away: playback stops, the file is deleted
		// and a toast is shown.
		if (record.getDuration() < 300) {
			record.stopPlay();
			File file = new File(record.getVoiceURL());
			if (file.exists())
				file.delete();
			Toast.makeText(context, context.getString(R.string.luyintaiduan), 0)
					.show();
		} else {
			LinearLayout view = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.dialog_stoprecord, null);
			et_keyword = (EditText) view.findViewById(R.id.et_keywords);
			final ProgressBar pbar = (ProgressBar) view
					.findViewById(R.id.pbar_play);
			// The bar's maximum is the clip duration, so the polling thread can pass positions
			// straight in. For example, position 1500 of 3000 shows half the bar.
			pbar.setMax(record.getDuration());
			Button btn_send = (Button) view.findViewById(R.id.btn_sendfriend);
			Button btn_redo = (Button) view.findViewById(R.id.btn_redo);

			Button btn_random = (Button) view.findViewById(R.id.btn_send);
			// With a recipient already set, only the send and redo buttons stay visible.
			if (!tow.equals(""))
				btn_random.setVisibility(View.GONE);
			btn_send.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// No recipient yet: the message is built with the InitHelper user id and an
					// empty recipient, then MyFollows is opened. The stored message is kept for
					// the caller to finish once the result comes back.
					if (tow.equals("")) {
						makeMessage(InitHelper.getInstance(context).getUserid(),
								tow, sessionid, getKeyWordString(), topicid);
						Intent intent = new Intent(context, MyFollows.class);
						intent.putExtra("where", "send");

						((Activity) context).startActivityForResult(intent,
								CODE_SELECT_USERID);
					} else {
						// The dialog is dismissed on the next line whatever sendMsg decides.
						sendMsg(callback, getKeyWordString());

					}
					dialog.dismiss();
				}

			});
			btn_redo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Redo only deletes the file and closes the dialog. Recording starts again
					// through the layout's "0" tag branch on the next click.
					File file = new File(record.getVoiceURL());
					if (file.exists()) {
						file.delete();
					}
					dialog.dismiss();
				}
			});
			btn_random.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog stays open here unless sendMsg accepts the clip.
					sendMsg(callback, getKeyWordString());

				}
			});
			dialog.setContentView(view);

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog is 90% of screen width. For example, 1080 px gives 972.
			lp.width = width * 9 / 10;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
			dialog.show();
			// Polls the playback position every 100 ms while playback runs. Once it ends, the bar
			// is filled to full duration.
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (record.isPlayed()) {
						pbar.setProgress(record.getCurrentPosition());
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					pbar.setProgress(record.getDuration());
				}
			}).start();
			// Dismissing by any route stops playback, which also ends the polling loop.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (record.isPlayed())
						record.stopPlay();
				}
			});

			dialog.show();
		}
	}

	private void makeMessage(String fromUserid, String toUserid,
			String sessionid, String keywords, String topicid) {
		// The voice file is read into bytes at build time, so the file must still exist when a
		// message is made.
		message = new Msg(new Utils().getUUID(), // id
				toUserid, // towho
				fromUserid, // whosend
				0, // status
				keywords, // keyword
				Utils.getByteArrayFromFile(record.getVoiceURL()), // voice
				record.getVoiceURL(), // voice_url
				0, // msgtype
				topicid, // topicid
				record.getCreateTime(), // createtime
				record.getDuration(), // vlen
				sessionid, // sessionid
				tomid, // tomid
				initHelper.getMid());
	}

	void sendMsg(SenderCallback callback, String keywords) {
		// The sender id here is read from InitHelper key "1".
		makeMessage(InitHelper.getInstance(context).get("1"), tow, sessionid,
				keywords, topicid);
		// 60 * 2 * 1000 = 120000. Longer clips get a toast and the dialog stays open; shorter ones
		// go to the callback.
		if (message.getDuration() > 60 * 2 * 1000) {
			Toast.makeText(context, context.getString(R.string.luyinwenjiantaida),
					0).show();
		} else {
			callback.send(message);
			dialog.dismiss();
		}

	}

	public interface SenderCallback {
		void send(Msg msg);
	}

	public void screenKeepOn() {
		if (mWakeLock != null)
			mWakeLock.acquire();
	}

	public void releaseScreenKeep() {
		if (mWakeLock != null)
			mWakeLock.release();
	}

	public String getKeyWordString() {
		// et_keyword is only set in stopRecord, so this throws before the first review dialog has
		// been built.
		return et_keyword.getText().toString();
	}

	public Msg getMsg() {
		return message;
	}

	/**
	 * Changes the stored message in place. It throws if no message has been built yet.
	 */
	public Msg getMsg(String tow) {
		message.setTow(tow);
		return message;
	}

	/**
	 * Clears the recipient and starts a fresh session id, so the next send goes through the picker
	 * again.
	 */
	public void reInit() {
		tow = "";
		sessionid = new Utils().getUUID();
	}

	public void setTow(String tow) {
		this.tow = tow;
	}

	public String getTow() {
		return tow;
	}

	public void setContentTitle(String t) {
		contentTitle = t;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public String getScreename() {
		return screename;
	}

	public void setScreename(String screename) {
		this.screename = screename;
	}

	public String getUsericon() {
		return usericon;
	}

	public void setUsericon(String usericon) {
		this.usericon = usericon;
	}

	/**
	 * record is set to null, so start or stopRecord after this would throw.
	 */
	public void destroy() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (record != null && record.isPlayed()) {
			record.stopPlay();
		}
		record = null;
	}

	@Override
	public void handMsg(Object... objs) {
	}

	/**
	 * Task type 8 makes MyAsyncTask upload the file at the "file" path. The review dialog is
	 * dismissed after the reply; handMsg here ignores the reply.
	 */
	public void uploadSample(String sid, int len, String filepath) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("file", filepath);
		Task task = new Task(this,
				Urls.postSampleVoice(sid, initHelper.getMid(), len), params,
				8, dialog);
		MyHandler.putTask(task);
	}

	public void setTypeReplay(String type) {
		type_reply = type;
	}

}
