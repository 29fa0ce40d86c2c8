/*
 * Gathers app-wide constants: type and status codes, server hosts and ports, cache folders under
 * external storage, preference key names, and a topic-id lookup. It also holds mutable static
 * value slots that sit beside the matching key names. Most values are fixed when the class loads.
 * The chat host, the chat port and the pronunciation URL can be overridden through JVM system
 * properties.
 */
package com.main.utils;

import android.os.Environment;

import java.util.HashMap;

/**
 * 软件属性文件
 *
 */
public class Constant {
	//微博
	public static final int TYPE_SNS_WEIBO=1;
	public static final int TYPE_SNS_WEIXIN=2;
	public static final int TYPE_SNS_PENGYOUQUAN=3;
	public static final String VERSION_CODE="4";//版本渠道号
	/**
	 * The system property is read first, so the default host is used only when the property is
	 * unset.
	 */
	public static final String chat_server = System.getProperty("app.chat.host", "chat-server.example");
	/**
	 * Integer.getInteger falls back to 3456 when the property is missing or does not parse as an
	 * integer.
	 */
	public static final int chat_server_port = Integer.getInteger("app.chat.port", 3456);
	
	public static final String SOCKET_ADDRESS = "";
	public static final int SOCKET_PORT = 8888;
	public static final int FLAG_DIALOGLIST_IMITATETALK=2;
	public static final int FLAG_DIALOGLIST_FREETALK=1;
	public static final int BITMAP_FORMAT_PNG=0;
	public static final int BITMAP_FORMAT_JPG=1;
	public static final int MSG_STATUS_PENDDING=0;
	public static final int MSG_STATUS_UNREAD=1;
	public static final int MSG_STATUS_NORMAL=2;
	public static final int MSG_STATUS_READING=3;
	public static final int MSG_STATUS_ERROR=-1;

	public static final int PAGE_SIZE_LISTVIEW=10;
	public static final String TAG_INFO="TAG_INFO";
	/**
	 * This is resolved once at class load, and every folder below is built from it.
	 * IMAGE_CACHE_FOLDER ends with a slash, so a file name can be appended directly;
	 * VOICE_CACHE_FOLDER has no trailing slash.
	 */
	private static final String STORAGEPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DIRECTORY= STORAGEPATH +"/kyq";
	public static final String IMAGE_CACHE_FOLDER=DIRECTORY+"/images/";
	public static final String VOICE_CACHE_FOLDER=DIRECTORY+"/voices";
	/**
	 * The value ends in a query parameter, so callers append the query value directly to it.
	 */
	public static final String PRONUNCIATION_URL=System.getProperty("app.tts.url", "http://tts-api.com/tts.mp3?q=");
	//微博
	public static final String weibo_key="WEIBO_APP_KEY";
	public static final String weixin_key="WEIXIN_APP_ID";
	
	public static final String SCOPE =
			"email,direct_messages_read,direct_messages_write,"
			+"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+"follow_app_official_microblog,invitation_write";
	
	public final static String packagename="com.telvafen.main";
	public final static String tts_url="http://tts.example/apk/googletts.apk";
	public static final String WEIBO_TOKEN_KEY="weibo_token";
	public static final String WEIBO_PROFILE_KEY="weibo_result";
	public static final String WEIBO_EXPIRE_KEY="weibo_expire";
	public static final String WEIBO_LOGINID_KEY="weibo_login";
	public static final String WEIBO_USERINFO_KEY="weibo_profile";
	/**
	 * These fields are not final and start as empty strings, so any code can overwrite them at
	 * runtime.
	 */
	public static String WEIBO_TOKEN_VALUE="";
	public static String WEIBO_PROFILE_VALUE="";
	public static String WEIBO_LOGINID_VALUE="";
	public static String WEIBO_EXPIRE_VALUE="";
	public static String WEIBO_USERINFO_VALUE="";
	/**
	 * A new map is built on every call. Any id not listed returns null, for example "4" or a null
	 * id.
	 */
	public static  String getTopicNameById(String topicid){
		HashMap<String,String > maps= new HashMap<String, String >();
		maps.put("1","外贸口语");
		maps.put("2","雅思考试口语");
		maps.put("3","托福考试口语");
		maps.put("5","日常英语口语");
		maps.put("6","商务英语口语");
		maps.put("7","日常口语");
		return maps.get(topicid);
	}
	
}
