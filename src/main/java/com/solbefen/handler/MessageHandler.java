/*
 * Records a voice clip, plays it back in a review dialog, and turns it into a Msg for a
 * SenderCallback or for a recipient picked later. start stores the conversation ids and begins
 * recording, and later clicks on the given view toggle between stopRecord and a new recording.
 * stopRecord either discards a clip that is too short or builds the dialog, whose buttons send,
 * redo or open MyFollows. makeMessage reads the recorder's file into the shared message field,
 * which getMsg returns after a pick. The screen wake lock is held only between screenKeepOn and
 * releaseScreenKeep or destroy.
 */
package com.solbefen.handler;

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
	public final static String TYPE_DEFAULT = "";
	public final static String TYPE_COMMENT = "cmt";
	public final static String TYPE_PEOPLE = "peop";
	/**
	 * Request code passed to startActivityForResult when no recipient is set; the host activity
	 * receives the pick under this code.
	 */
	public final static int CODE_SELECT_USERID = 12345;
	Context context;
	RecordUtil record;
	PowerManager.WakeLock mWakeLock;
	InitHelper initHelper;
	String screename, usericon;
	Dialog dialog;
	/**
	 * An empty tow means no recipient yet: the send button then opens MyFollows instead of
	 * sending, and the second send button stays hidden.
	 */
	String tow, where = "";
	/**
	 * Last Msg built by makeMessage; each build replaces it, and getMsg returns it either
	 * unchanged or with a new tow.
	 */
	Msg message;
	String tomid, sessionid, topicid;
	/**
	 * Set only when stopRecord builds the review dialog, so getKeyWordString must not run before a
	 * long enough clip has been stopped.
	 */
	EditText et_keyword;
	String contentTitle = "";
	MyApplication application;
	private String type_reply = "";

	/**
	 * The one Dialog made here is reused for every review; the wake lock is created here but not
	 * acquired.
	 */
	public MessageHandler(Context context, RecordUtil rec, String where) {
		this.context = context;
		this.record = rec;
		initHelper = InitHelper.getInstance(context);
		initDialog();
		application = (MyApplication) context.getApplicationContext();
		this.where = where;
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "kyq");
	}

	public void setRecordUtil(RecordUtil recordUtil) {
		this.record = recordUtil;
	}

	private void initDialog() {
		dialog = new Dialog(context, R.style.style_record_dialog);
	}

	/**
	 * The clicked view's tag must be a non-null String, "1" while recording and "0" when idle;
	 * start begins recording without setting the tag, so it must already be "1" for the first
	 * click to stop.
	 */
	public void start(final SenderCallback callback, String tow, String sessionid,
			String topicid, final View view, String tomid) {
		this.tow = tow;
		this.tomid = tomid;
		this.sessionid = sessionid;
		this.topicid = topicid;
		record.startRec();
		final ProgressBar pbar = (ProgressBar) view.findViewById(R.id.pbar);
		final TextView tv_state = (TextView) view.findViewById(R.id.stateBtn);
		tv_state.setText(context.getString(R.string.dianjijieshu));
		tv_state.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.touming_96, 0, 0, 0);
		pbar.setVisibility(View.VISIBLE);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any tag other than "1" or "0" makes the click do nothing.
				if (v.getTag().equals("1")) {
					v.setTag("0");
					stopRecord(callback);
					pbar.setVisibility(View.GONE);
					tv_state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_action_microphone, 0, 0, 0);
					// The idle label depends on where: "topic" gets one string and any other value
					// gets the other.
					tv_state.setText(where.equals("topic") ? context.getString(R.string.kaishixinduihua) : context.getString(R.string.huifuduihua));
				} else if (v.getTag().equals("0")) {
					v.setTag("1");
					pbar.setVisibility(View.VISIBLE);
					tv_state.setText(context.getString(R.string.dianjijieshu));
					tv_state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.touming_96, 0, 0, 0);
					record();
				}

			}
		});

	}

	private void record() {
		record.startRec();
	}

	public void setTypeReplay(String type) {
		this.type_reply = type;
	}

	/**
	 * Playback starts before the length check, so a short clip is stopped at once; a clip whose
	 * getDuration is under 300 is deleted from disk and only a toast is shown, with no dialog.
	 */
	private void stopRecord(final SenderCallback callback) {
		record.stopRec();
		record.play();
		if (record.getDuration() < 300) {
			record.stopPlay();
			File file = new File(record.getVoiceURL());
			if (file.exists()) {
				file.delete();
			}
			Toast.makeText(context, context.getString(R.string.luyintaiduan), Toast.LENGTH_SHORT).show();
		} else {
			// A fresh layout is inflated for every review, so et_keyword always points at the
			// newest text field.
			View view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_stoprecord, null);
			et_keyword = (EditText) view.findViewById(R.id.et_keywords);
			final ProgressBar pbar = (ProgressBar) view.findViewById(R.id.pbar_play);
			pbar.setMax(record.getDuration());
			Button btn_send = (Button) view.findViewById(R.id.btn_sendfriend);
			Button btn_redo = (Button) view.findViewById(R.id.btn_redo);
			Button btn_random = (Button) view.findViewById(R.id.btn_send);
			if (!tow.equals("")) {
				btn_random.setVisibility(View.VISIBLE);
			}

			btn_send.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// select friend...
					if (tow.equals("")) {
						makeMessage(InitHelper.getInstance(context).getUserid(),
								tow, sessionid, getKeyWordString(), topicid);
						Intent intent = new Intent(context, MyFollows.class);
						intent.putExtra("where", "send");
						((Activity) context).startActivityForResult(intent,
								CODE_SELECT_USERID);
					} else {
						// With a recipient set, sendMsg rebuilds the message and applies the
						// length limit.
						sendMsg(callback, getKeyWordString());
					}
					// Dismissing also fires the dismiss listener below, which stops playback.
					dialog.dismiss();
				}
			});
			btn_redo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Redo deletes the clip and closes the dialog; the view's tag is already "0",
					// so the next click on it records again.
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
					sendMsg(callback, getKeyWordString());
				}
			});
			dialog.setContentView(view);
			DisplayMetrics dm = context.getResources()
					.getDisplayMetrics();
			int width = dm.widthPixels;
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog takes nine tenths of the screen width; for example, 1080 px gives 972 px,
			// with integer division truncating.
			lp.width = width * 9 / 10;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
			dialog.show();

			// Polls every 100 ms, copying the playback position into the bar until playback ends,
			// then fills the bar to the full duration.
			new Thread(new Runnable() {
				public void run() {
					while (record.isPlaying()) {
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

			// Whichever button closes the dialog, any playback still running is stopped here.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (record.isPlaying()) {
						record.stopPlay();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Each call makes a new id, reads the whole voice file into bytes, and takes tomid and the own
	 * mid from values set earlier; the result replaces message.
	 */
	private void makeMessage(String fromUserid, String toUserid, String sessionid,
			String keywords, String topicid) {
		message = new Msg(
				new Utils().getUUID(),
				toUserid, // tow
				fromUserid, // tmpfrom
				0,
				keywords, // keywords
				Utils.getByteArrayFromFile(record
						.getVoiceURL()), // voice
				record.getVoiceURL(), // voiceUrl
				0,
				topicid, // topicid
				record.getCreateTime(), // createtime
				record.getDuration(),
				sessionid,
				tomid,
				initHelper.getMid());
	}

	void sendMsg(final SenderCallback callback, String keywords) {
		String userid = InitHelper.getInstance(context).get(InitHelper.USERID);
		makeMessage(
				userid, // from
				tow,
				sessionid,
				keywords, // keywords
				topicid);
		// A clip with a duration over 120000 is refused with a toast; the callback is not called
		// and the dialog stays open.
		if (message.getDuration() > 120000) {
			// 语音文件太大
			Toast.makeText(context,
					context.getString(R.string.luyinwenjiantaida), Toast.LENGTH_SHORT).show();
		} else {
			callback.send(message);
			dialog.dismiss();
		}
	}

	/**
	 * Each acquire needs its own release; destroy releases the lock only if it is held.
	 */
	public void screenKeepOn() {
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	public void releaseScreenKeep() {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	public String getKeyWordString() {
		return et_keyword.getText().toString();
	}

	public Msg getMsg() {
		return message;
	}

	/**
	 * message must already exist, built by the send button's no-recipient path.
	 */
	public Msg getMsg(String tow) {
		message.setTow(tow);
		return message;
	}

	/**
	 * Clears the recipient and starts a new session id for the following messages.
	 */
	public void reInit() {
		this.tow = "";
		this.sessionid = new Utils().getUUID();
	}

	public interface SenderCallback {
		public void send(Msg msg);
	}

	public void setTow(String tow) {
		this.tow = tow;
	}

	public String getTow() {
		return tow;
	}

	public void setContentTitle(String t) {
		this.contentTitle = t;
	}

	public String getContentTitle() {
		return this.contentTitle;
	}

	@Override
	public void handMsg(Object... objs) {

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
	 * Afterwards record is null, so start and stopRecord need a new recorder from setRecordUtil
	 * first.
	 */
	public void destroy() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (record != null) {
			if (record.isPlaying()) {
				record.stopPlay();
			}
		}
		record = null;
	}

	/**
	 * Uploads the file at filepath as a POST_FILE task; the result comes back to this handler's
	 * empty handMsg, and MyAsyncTask then dismisses the shared dialog.
	 */
	public void uploadSample(String sid, int len, String filepath) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("file", filepath);
		Task task = new Task(this, Urls.postSampleVoice(sid, initHelper.getMid(), len), params, Task.TYPE_POST_FILE, dialog);
		MyHandler.putTask(task);
	}
}
