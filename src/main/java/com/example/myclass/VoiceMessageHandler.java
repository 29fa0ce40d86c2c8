/*
 * Plays one voice clip at a time for a list. loadingVoice stops any current clip, remembers the
 * url and list position, and then plays a local path, a cached download, or queues a download
 * whose result comes back through handMsg. Every status change is reported with the remembered
 * position, so an adapter can redraw that row. It also runs the frame animation of the playing row
 * and sizes voice bars by duration.
 */
package com.example.myclass;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Task;
import com.telvafen.main.R;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.main.utils.RecordUtil;
import com.main.utils.Utils;

import java.io.File;

/**
 * 语音消息的下载与播放, 状态(VoiceMessagStatus)连同列表位置通知给listener; 另负责播放动画和语音条长度
 */
public class VoiceMessageHandler implements InterfaceHandler {

	public interface VoiceMessageListener {
		void voiceMessageStatusChange(int position, int status);
	}

	Context context;
	VoiceMessageListener listener;
	RecordUtil recordUtil;
	AnimationDrawable animationDrawable;
	/**
	 * Url of the latest request; stopPlay clears it, so download results that arrive later are
	 * ignored.
	 */
	String url = "";
	/**
	 * Row of the latest request, sent with every status; stopping does not reset it.
	 */
	int position;

	public VoiceMessageHandler(Context context) {
		this(context, null);
	}

	public VoiceMessageHandler(Context context, VoiceMessageListener listener) {
		this(context, listener, new RecordUtil(context));
	}

	public VoiceMessageHandler(Context context, VoiceMessageListener listener, RecordUtil recordUtil) {
		this.context = context;
		this.listener = listener;
		this.recordUtil = recordUtil;
	}

	/**
	 * 本地路径直接播放; 网络地址先查缓存(VOICE_CACHE_FOLDER/MD5(url)), 没有则下载后播放
	 */
	public void loadingVoice(String url, int position) {
		// Stops the previous clip and its animation first, so only one clip plays.
		stopPlay();
		this.url = url;
		this.position = position;
		// Anything not starting with "http", which covers https, is treated as a local file path.
		if (!url.startsWith("http")) {
			play(url);
			return;
		}
		// The cache file name is the MD5 of the full url, inside the voice cache folder.
		File file = new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(url));
		// An empty file counts as missing and is downloaded again.
		if (file.exists() && file.length() > 0) {
			play(file.getAbsolutePath());
		} else {
			notifyStatus(VoiceMessagStatus.LOADING);
			// handMsg matches objs[1] against url, so the download result must echo the url there,
			// with the file path in objs[0].
			MyHandler.putTask(new Task(this, url, url, Task.TYPE_GET_SPK_CACHE, null));
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// 只处理最近一次请求的下载结果
		if (!url.equals(objs[1]))
			return;
		// A null or empty path means the download failed.
		String path = objs[0] == null ? "" : objs[0].toString();
		if (path.equals("")) {
			notifyStatus(VoiceMessagStatus.LOADING_ERROR);
		} else {
			notifyStatus(VoiceMessagStatus.LOADING_OK);
			play(path);
		}
	}

	void play(String path) {
		notifyStatus(VoiceMessagStatus.PLAYING);
		recordUtil.play(path, new RecordUtil.PlayerCompletedListener() {
			@Override
			public void complete() {
				notifyStatus(VoiceMessagStatus.PLAYING_COMPLETED);
			}
		});
	}

	void notifyStatus(int status) {
		if (listener != null)
			listener.voiceMessageStatusChange(position, status);
	}

	public void stopPlay() {
		url = "";
		recordUtil.stopPlay();
		stopAnimation();
	}

	public void playAnimation(ImageView imageView) {
		playAnimation(imageView, R.anim.anim_player);
	}

	/** 以帧动画作为背景播放 */
	public void playAnimation(ImageView imageView, int animId) {
		// Stops the previously tracked animation so only one row animates; the resource must be an
		// AnimationDrawable or the cast below fails.
		stopAnimation();
		imageView.setBackgroundResource(animId);
		animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
	}

	public void stopAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			// Returns to the first frame so the idle icon shows.
			animationDrawable.selectDrawable(0);
			animationDrawable = null;
		}
	}

	/**
	 * Stops whatever animation a given view still carries, without touching the tracked one.
	 */
	public void stopAnimation(ImageView imageView) {
		Drawable drawable = imageView.getBackground();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).stop();
			((AnimationDrawable) drawable).selectDrawable(0);
		}
	}

	/** 语音条长度随秒数增加, 超过max秒按max计 */
	public void setVoiceTextLength(TextView textView, int length, int max) {
		// Width is 60dp plus up to 120dp in proportion to length; for example, length 5 with max
		// 15 adds 40dp for 100dp in all. max must not be 0.
		int width = Utils.dip2px(60, context) + Utils.dip2px(120, context) * Math.min(length, max) / max;
		ViewGroup.LayoutParams params = textView.getLayoutParams();
		// Without layout params, the width is applied as a minimum width instead.
		if (params != null)
			params.width = width;
		else
			textView.setMinWidth(width);
	}

	public void setVoiceTextLengthRequestLayout(TextView textView, int length, int max) {
		setVoiceTextLength(textView, length, max);
		// Forces a relayout for a view that is already on screen.
		textView.requestLayout();
	}
}
