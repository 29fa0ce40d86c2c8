package com.solbefen.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvafen.main.MyApplication;

/**
 * 以请求URL(或固定key)为键的字符串缓存, 存在SharedPreferences里; 未命中返回""
 */
public class CacheManager {
	private static CacheManager instance;
	private SharedPreferences sp;

	private CacheManager(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	public static CacheManager getInstance() {
		return getInstance(MyApplication.mycontext);
	}

	public String get(String key) {
		return sp.getString(key, "");
	}

	public String getStringCache(String key) {
		return get(key);
	}

	public void putStringCache(String key, String value) {
		sp.edit().putString(key, value == null ? "" : value).apply();
	}

	/** 同步写入, 保证马上落盘 */
	public void put2SF(String key, String value) {
		sp.edit().putString(key, value == null ? "" : value).commit();
	}
}
