package com.main.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音与播放工具: 录音保存到 VOICE_CACHE_FOLDER 下的 amr 文件, 时长单位为毫秒
 */
public class RecordUtil {

	public enum RecordStatus {
		RecordMaxDuration, Record_Error
	}

	public interface RecordUtilListener {
		void recordStatusChange(RecordStatus recordStatus, Object obj);
	}

	public interface PlayerCompletedListener {
		void complete();
	}

	/** 最长录音时间 */
	public static final int MAX_DURATION = 60 * 1000;

	Context context;
	MediaRecorder recorder;
	MediaPlayer player;
	RecordUtilListener recordUtilListener;
	String voiceURL = "";
	long startTime;
	int duration;

	public RecordUtil(Context context) {
		this.context = context;
	}

	public void addRecordUtilListener(RecordUtilListener listener) {
		recordUtilListener = listener;
	}

	public void startRec() {
		stopRec();
		File dir = new File(Constant.VOICE_CACHE_FOLDER);
		dir.mkdirs();
		voiceURL = new File(dir, Utils.getUUID() + ".amr").getAbsolutePath();
		startTime = System.currentTimeMillis();
		duration = 0;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceURL);
			recorder.setMaxDuration(MAX_DURATION);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
						notifyStatus(RecordStatus.RecordMaxDuration);
				}
			});
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					notifyStatus(RecordStatus.Record_Error);
				}
			});
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			notifyStatus(RecordStatus.Record_Error);
		}
	}

	void notifyStatus(RecordStatus status) {
		if (recordUtilListener != null)
			recordUtilListener.recordStatusChange(status, voiceURL);
	}

	public void stopRec() {
		if (recorder == null)
			return;
		duration = (int) (System.currentTimeMillis() - startTime);
		try {
			recorder.stop();
		} catch (Exception e) {
			// 录音时间过短时stop会抛异常
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
	}

	public void destroyRecord() {
		stopRec();
		stopPlay();
	}

	/** 播放最近一次的录音 */
	public void play() {
		play(voiceURL, null);
	}

	/** 播放本地文件或网络地址, 播放完毕回调listener */
	public void play(String path, final PlayerCompletedListener listener) {
		stopPlay();
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
					if (listener != null)
						listener.complete();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlay();
			if (listener != null)
				listener.complete();
		}
	}

	public void stopPlay() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.release();
			player = null;
		}
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPlayed() {
		return isPlaying();
	}

	public int getCurrentPosition() {
		try {
			return player != null ? player.getCurrentPosition() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getCurrentPlayingPosition() {
		return getCurrentPosition();
	}

	/** 录音中返回已录时长, 否则返回上次录音的时长 */
	public int getDuration() {
		return recorder != null ? (int) (System.currentTimeMillis() - startTime) : duration;
	}

	public String getVoiceURL() {
		return voiceURL;
	}

	public String getCreateTime() {
		return String.valueOf(startTime);
	}
}
