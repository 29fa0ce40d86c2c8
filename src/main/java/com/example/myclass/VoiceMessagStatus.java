/*
 * Integer codes for a voice message's loading and playback state, numbered 0 to 6: normal,
 * loading, load error, loaded, playing, finished playing and playback error.
 */
package com.example.myclass;

public final class VoiceMessagStatus {
	/**
	 * 正常
	 */
	public static final int NORMAL = 0;
	/**
	 * 正在加载
	 */
	public static final int LOADING = 1;

	/**
	 * 加载出错
	 */
	public static final int LOADING_ERROR = 2;
	/**
	 * 加载完成
	 */
	public static final int LOADING_OK = 3;

	/**
	 * 正在播放
	 */
	public static final int PLAYING = 4;
	
	/**
	 * 播放完毕
	 */
	public static final int PLAYING_COMPLETED=5;
	/**
	 * 播放出错
	 */
	public static final int PLAYING_ERROR=6;
	
}
