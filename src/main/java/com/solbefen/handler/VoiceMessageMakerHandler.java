/*
 * Drives a record, playback and send panel around a shared RecordUtil. startRecord slides the
 * panel in, starts recording and spins the record icon. A tap on layout_record, or a max-duration
 * or error status from RecordUtil, calls stopRecord, which reports STOP_RECORD with the voice URL
 * and duration, stops recording, and plays the clip back with a seconds countdown. The cancel,
 * redo and send buttons report their own codes; cancel and send also slide the panel out and stop
 * playback. The listener receives each change as an int code plus an optional JsonObject.
 */
package com.solbefen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.main.utils.RecordUtil;

public class VoiceMessageMakerHandler implements View.OnClickListener {

	private View layout;
	private View layout_record;
	private View layout_btns;
	private View layout_play;

	private ImageView img_record_roate;
	private ImageView img_play_roate;
	private TextView tv_daoshu;
	private TextView tv_tips;
	private ImageButton ibtn_cancel;
	private ImageButton ibtn_redo;
	private ImageButton ibtn_send;

	private Context context;

	private RecordUtil mRecordUtil;

	/**
	 * Holds only the most recently started rotation, so stopRotateImageView cancels that one
	 * whatever view it is given.
	 */
	private RotateAnimation rotate_animation;

	private VoiceMessageMakerListener listener;

	/**
	 * State codes passed as the first argument of VoiceMessageMakerListener.StateChanged.
	 */
	public static final int SHOW_LAYOUT = 1;
	public static final int START_RECORD = 2;
	public static final int STOP_RECORD = 3;
	public static final int PLAY_RECORD = 4;
	public static final int PLAY_RECORD_COMPLETE = 5;
	public static final int RE_RECORD = 6;
	public static final int CANCEL_RECORD = 7;
	public static final int SEND_RECORD = 8;

	/**
	 * Private, so each instance also gets a RecordUtil from the public constructor; view must
	 * contain every id init looks up.
	 */
	private VoiceMessageMakerHandler(Context context, View view,
			VoiceMessageMakerListener listener) {

		this.layout = view;
		this.context = context;
		this.listener = listener;

		init();
	}

	public VoiceMessageMakerHandler(Context context, View view,
			VoiceMessageMakerListener listener, RecordUtil mRecordUtil) {

		this(context, view, listener);

		this.mRecordUtil = mRecordUtil;

		// Registers before any recording starts, so max-duration and error statuses can end
		// recording and switch to playback.
		this.mRecordUtil.addRecordUtilListener(mRecordUtilListener);
	}

	/**
	 * A field initializer runs before the constructor body, so this listener already exists when
	 * the public constructor registers it.
	 */
	private RecordUtil.RecordUtilListener mRecordUtilListener = new RecordUtil.RecordUtilListener() {

		@Override
		public void recordStatusChange(RecordUtil.RecordStatus recordStatus, Object obj) {

			if (recordStatus == RecordUtil.RecordStatus.RecordMaxDuration) {
				Toast.makeText(
						VoiceMessageMakerHandler.this.context,
						VoiceMessageMakerHandler.this.context
								.getString(R.string.zuichangluyinshijian),
						Toast.LENGTH_LONG).show();
				stopRecord();
			} else if (recordStatus == RecordUtil.RecordStatus.Record_Error) {
				Toast.makeText(
						VoiceMessageMakerHandler.this.context,
						VoiceMessageMakerHandler.this.context
								.getString(R.string.luyincuowu),
						Toast.LENGTH_LONG).show();
				stopRecord();
			}
		}
	};

	public void startRecord() {

		tv_tips.setText("录音中,点击结束");

		showLayout(layout);

		layout_record.setVisibility(View.VISIBLE);
		layout_play.setVisibility(View.GONE);
		layout_btns.setVisibility(View.GONE);

		mRecordUtil.startRec();
		roateImageView(img_record_roate);
	}
	
	public RecordUtil getRecordUtil() {
		return mRecordUtil;
	}

	public void stopRecord() {

		layout_record.setVisibility(View.GONE);
		layout_play.setVisibility(View.VISIBLE);
		layout_btns.setVisibility(View.VISIBLE);
		tv_tips.setText("录音回放中");

		// URL and duration are read before stopRec, and the listener hears STOP_RECORD before
		// recording is stopped.
		JsonObject json = new JsonObject();
		json.addProperty("voice", mRecordUtil.getVoiceURL());
		json.addProperty("voice_duration", mRecordUtil.getDuration());

		listener.StateChanged(VoiceMessageMakerHandler.STOP_RECORD, json);

		mRecordUtil.stopRec();
		stopRotateImageView(img_record_roate);

		playRecord(mRecordUtil.getVoiceURL());
	}

	public void playRecord(String path) {

		roateImageView(img_play_roate);

		// complete reports PLAY_RECORD_COMPLETE and stops the play icon's spin once playback ends.
		mRecordUtil.play(path, new RecordUtil.PlayerCompletedListener() {

			@Override
			public void complete() {

				listener.StateChanged(VoiceMessageMakerHandler.PLAY_RECORD_COMPLETE, null);
				stopRotateImageView(img_play_roate);
			}
		});

		daoshu();
	}

	private void init() {

		tv_daoshu = (TextView) layout.findViewById(R.id.tv_daoshu);
		tv_tips = (TextView) layout.findViewById(R.id.tv_tips);

		layout_record = layout.findViewById(R.id.layout_record);
		layout_record.setOnClickListener(this);

		layout_btns = layout.findViewById(R.id.layout_btns);
		layout_play = layout.findViewById(R.id.layout_play);

		img_record_roate = (ImageView) layout.findViewById(R.id.img_record_roate);
		img_play_roate = (ImageView) layout.findViewById(R.id.img_play_roate);

		ibtn_cancel = (ImageButton) layout.findViewById(R.id.ibtn_cancel);
		ibtn_cancel.setOnClickListener(this);
		
		ibtn_redo = (ImageButton) layout.findViewById(R.id.ibtn_redo);
		ibtn_redo.setOnClickListener(this);
		
		ibtn_send = (ImageButton) layout.findViewById(R.id.ibtn_send);
		ibtn_send.setOnClickListener(this);
	}

	/**
	 * 显示布局
	 * 
	 * @param view
	 */
	public void showLayout(View view) {

		listener.StateChanged(VoiceMessageMakerHandler.SHOW_LAYOUT, null);

		// Moves the view from one full own-height below its place up to its place over 300 ms.
		TranslateAnimation animation_show = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		animation_show.setInterpolator(new AccelerateDecelerateInterpolator());
		animation_show.setDuration(300);
		animation_show.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {

			}
		});
		view.startAnimation(animation_show);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏布局
	 * 
	 * @param view
	 */
	public void hiddenLayout(View view) {

		// The reverse of showLayout: moves from rest down by one own-height.
		TranslateAnimation animation_hide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		animation_hide.setInterpolator(new AccelerateDecelerateInterpolator());
		animation_hide.setDuration(300);
		animation_hide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {

			}
		});
		view.startAnimation(animation_hide);
		view.setVisibility(View.GONE);
	}

	boolean isRun = true;

	/**
	 * Shows remaining playback seconds in tv_daoshu. A background thread polls once a second while
	 * isPlaying is true, computes (duration - position) / 1000 and posts it to a Handler that
	 * updates the TextView. Example: duration 5,400 with position 2,000 gives 3; at 5,000 it gives
	 * 0, so -1 is sent and 0 is shown.
	 */
	private void daoshu() {

		isRun = true;

		final int duration = mRecordUtil.getDuration();

		// A Handler built without a Looper binds to the calling thread's Looper, so daoshu must
		// run on a thread that has one; the TextView is then updated on that thread, with the
		// seconds carried in msg.what.
		@SuppressLint("HandlerLeak")
		final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				// A negative value, the -1 sent when no whole second remains, shows as 0.
				if (msg.what >= 0)
					tv_daoshu.setText(msg.what + "");
				else
					tv_daoshu.setText("0");
			}
		};

		final Runnable mRunnable = new Runnable() {

			@Override
			public void run() {

				while (mRecordUtil.isPlaying()) {
					try {

						int second = (duration - mRecordUtil
								.getCurrentPlayingPosition()) / 1000;

						if (second > 0) {
							mHandler.sendEmptyMessage(second);
						} else {
							mHandler.sendEmptyMessage(-1);
							isRun = false;
						}

						// Polls once a second; the loop ends only when isPlaying turns false, and
						// an interrupt is printed while the loop goes on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		Thread mThread = new Thread(mRunnable);
		mThread.start();
	}

	/**
	 * 旋转图片
	 * 
	 * @param imageView
	 */
	private void roateImageView(ImageView imageView) {

		// One full turn about the view's center every 1000 ms at constant speed, repeating until
		// cancelled.
		rotate_animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate_animation.setRepeatCount(RotateAnimation.INFINITE);
		rotate_animation.setDuration(1000);
		rotate_animation.setInterpolator(new LinearInterpolator());
		imageView.startAnimation(rotate_animation);
	}

	/**
	 * 停止旋转
	 * 
	 * @param imageView
	 */
	private void stopRotateImageView(ImageView imageView) {

		if (rotate_animation != null)
			rotate_animation.cancel();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.ibtn_cancel:
			// Reports first, then hides the panel and stops playback.
			listener.StateChanged(VoiceMessageMakerHandler.CANCEL_RECORD, null);
			
			hiddenLayout(layout);
			
			mRecordUtil.stopPlay();
			
			break;
		case R.id.ibtn_redo:
			// Only reports RE_RECORD; nothing else happens here.
			listener.StateChanged(VoiceMessageMakerHandler.RE_RECORD, null);
			break;
		case R.id.ibtn_send:
			
			JsonObject json = new JsonObject();
			json.addProperty("voice", mRecordUtil.getVoiceURL());
			json.addProperty("voice_duration", mRecordUtil.getDuration());
			
			listener.StateChanged(VoiceMessageMakerHandler.SEND_RECORD, json);
			hiddenLayout(layout);
			
			mRecordUtil.stopPlay();
			break;
		case R.id.layout_record:
			// Tapping the recording area ends recording and starts playback.
			stopRecord();
			break;

		default:
			break;
		}
	}

	/**
	 * 录音回调侦听
	 */
	public interface VoiceMessageMakerListener {

		public void StateChanged(int state, Object result);
	}
}
