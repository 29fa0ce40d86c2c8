package com.main.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * 课程音频播放器(单例): 先准备整段录音, 再按毫秒区间播放某一句, 播到结尾暂停并回调onPause(行号)
 */
public class VoicePlayer {

	public interface PlayerCompletedListener {
		void complete();
	}

	public interface PlayerPauseListener {
		void onPause(int pos);
	}

	private static VoicePlayer instance;

	MediaPlayer player;
	PlayerPauseListener pauseListener;
	Handler handler = new Handler();
	int end, pos;

	/** 检查是否播到区间结尾 */
	Runnable checker = new Runnable() {
		@Override
		public void run() {
			if (player == null)
				return;
			if (player.isPlaying() && player.getCurrentPosition() < end) {
				handler.postDelayed(this, 20);
			} else {
				stop();
				if (pauseListener != null)
					pauseListener.onPause(pos);
			}
		}
	};

	public static synchronized VoicePlayer getInstance() {
		if (instance == null)
			instance = new VoicePlayer();
		return instance;
	}

	public void addPlayerPauseListener(PlayerPauseListener listener) {
		pauseListener = listener;
	}

	/** 准备本地录音文件, 供play(start,end,pos,speed)使用 */
	public void initLocalVoiceUri(Context context, String path, PlayerCompletedListener listener) {
		prepare(path, listener);
	}

	/**
	 * 播放 start 到 end (毫秒) 之间的一句, speed 为所准备录音的类型(voice_normal / voice_special)
	 */
	public void play(int start, int end, int pos, String speed) {
		if (player == null)
			return;
		handler.removeCallbacks(checker);
		this.end = end;
		this.pos = pos;
		player.seekTo(start);
		player.start();
		handler.post(checker);
	}

	/** 播放整个文件 */
	public void play(String path) {
		play(path, null);
	}

	public void play(String path, PlayerCompletedListener listener) {
		if (prepare(path, listener))
			player.start();
	}

	boolean prepare(String path, final PlayerCompletedListener listener) {
		destroyPlay();
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (listener != null)
						listener.complete();
				}
			});
			player.prepare();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			destroyPlay();
			return false;
		}
	}

	public void stop() {
		handler.removeCallbacks(checker);
		if (player != null && player.isPlaying())
			player.pause();
	}

	public void destroyPlay() {
		handler.removeCallbacks(checker);
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
