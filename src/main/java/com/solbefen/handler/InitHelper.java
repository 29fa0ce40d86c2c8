/*
 * Keeps app-wide settings in one string map, loaded from and saved back to the application's
 * stored value under the key "init" as JSON, and exposes it through a lazily created singleton.
 * Each put rewrites the whole map, and get returns an empty string for any missing key, which
 * callers such as the update dialog treat as never set. Convenience getters read fixed keys or
 * parse the stored profile JSON; the class also holds the shared TextToSpeech and a WHelper.
 * getInstance(Context) must be called once before the no-argument getInstance, which otherwise
 * returns null.
 */
package com.solbefen.handler;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.base.TTSActivity;
import com.main.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InitHelper {
	private TextToSpeech tts;
	/**
	 * Keys into map; only these numeric strings are persisted, so changing a value orphans data
	 * saved under the old one.
	 */
	public static final String USERID = "1";
	public static final String CHANNELID = "2";//渠道id
	public static final String TOPICID = "3";
	public static final String USERTAG = "4";
	public static final String PROFILESTRING = "5";// 个人信息jsonstring
	public static final String WEIBOTOKEN = "6";
	public static final String WEIBOLOGINID = "7";// 上次登录的weibo id
	public static final String WEIBOEXPIRE = "8";
	public static final String MID = "9";// server 返回的openid
	public static final String DATABASEINIT = "10";// 判断数据库是否创建记录
	public static final String TOPICTITLE = "11";
	public static final String SPECIALVOALOAD = "12";
	public static final String CHECK_TTS_INSTALLED = "14";
	public static final String IS_UPDATE_PROFILE = "16";
	public static final String IS_SLIDE_MESSAGE_EXPAND = "17";//消息界面 的侧边滑动 菜单是弹出还是隐藏的
	public static final String ICON = "18";//头像
	public static final String UPDATE_DIALOG_TIMESTAMP = "19";//检測更新对话框的时间间隔
	public static final String WEIBOLASTLOGIN = "20";//上次登陆的 weibo 用户
	public static final String OVERLAYOUT_EXPAND_ISSHOW  = "21";//外部侧边栏 目前否弹出
	private String selectedUserId = "";
	private HashMap<String, String> map = new HashMap<String, String>();
	List<String> strings = new ArrayList<String>();
	private Context context;
	private static InitHelper instance;
	private WHelper mWHelper;
	/**
	 * If the stored value is missing or deserializes to null, the empty map is kept.
	 */
	private InitHelper(Context context) {
		String initValue = ((MyApplication) context.getApplicationContext())
				.getSpValue("init");
		Gson gson = new Gson();
		if (gson.fromJson(initValue, map.getClass()) != null) {
			map = gson.fromJson(initValue, map.getClass());
		}
		// The application context is kept rather than the caller's, so the singleton does not hold
		// an Activity.
		this.context=context.getApplicationContext();
		mWHelper = new WHelper(this.context);
		// Twelve names indexed 0 to 11, read by getXingZ.
		strings.add("水瓶座");
		strings.add("双鱼座");
		strings.add("白羊座");
		strings.add("金牛座");
		strings.add("双子座");
		strings.add("巨蟹座");
		strings.add("狮子座");
		strings.add("处女座");
		strings.add("天秤座");
		strings.add("天蝎座");
		strings.add("射手座");
		strings.add("摩羯座");
	}
	/**
	 * Creates the instance on the first call only; later calls ignore their context.
	 */
	public static InitHelper getInstance(Context context) {
		if (instance == null) {
			instance = new InitHelper(context);
		}
		return instance;
	}
	public static InitHelper getInstance() {
		return instance;
	}
	/**
	 * Null arguments throw instead of being stored, and each call persists the whole map
	 * immediately.
	 */
	public void put(String key, String value) {
		if (key == null || value == null || map == null) {
			throw new NullPointerException("key or value or map is null");
		}
		map.put(key, value);
		storeData();
	}

	public String get(String key) {
		String string;
		if (key != null) {
			Object object = map.get(key);
			if (object == null) {
				string = "";
			}else {
				string = object.toString();
			}
		} else {
			string = "";
		}
		return string;
	}

	public void storeData() {
		Gson gson = new Gson();
		String initValue = gson.toJson(map);
		((MyApplication) context.getApplicationContext()).setSpValue("init", initValue);
	}
	/**
	 * Writes straight to the application store under the given key, outside the JSON map.
	 */
	public void putSpf(String key,String value){
		((MyApplication) context.getApplicationContext()).setSpValue(key, value);
	}
	public String getSpf(String key){
		return(((MyApplication) context.getApplicationContext()).getSpValue(key));
	}
	/**
	 * Only when no engine is held and CHECK_TTS_INSTALLED is "1" does it ask a TTSActivity to
	 * check installation, using the caller if it is one. The engine itself arrives later through
	 * setTts, so this may return null. Exceptions are swallowed.
	 */
	public TextToSpeech getTts(Context context) {
		try {
			if (tts==null&&get(CHECK_TTS_INSTALLED).equals("1")) {
				if (!get(CHECK_TTS_INSTALLED).equals("")) {
					if (context instanceof TTSActivity) {
						TTSActivity checkActivity = (TTSActivity) context;
						checkActivity.checkIsInstalled();
					}else {
						new TTSActivity().checkIsInstalled();
					}
				}else {
					Toast.makeText(context, context.getString(R.string.shezhitts), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
		}
		return tts;
	}
	public void setTts(TextToSpeech tts) {
		this.tts = tts;
	}
	/**
	 * Clears the field so that a later getTts call starts the check again.
	 */
	public void destroyTTS(){
		if (tts!=null) {
			tts.shutdown();
			tts = null;
		}
	}
	public WHelper getmWHelper() {
		return mWHelper;
	}
	public void setmWHelper(WHelper mWHelper) {
		this.mWHelper = mWHelper;
	}
	public String getUserid(){
		return get(USERID);
	}
	public String getMid(){
		return get(MID);
	}
	/**
	 * 
	 * @param xz 星座的ID
	 */
	public String getXingZ(String xz){
		// A non-numeric id throws NumberFormatException; "0" returns the first name, while "12" or
		// "-1" return an empty string.
		int x = Integer.parseInt(xz);
		if (x<strings.size()&&x>=0) {
			return strings.get(x);
		}
		return "";
	}
	public String getTopicid(){
		return get(TOPICID);
	}
	public String getTopicTitle(){
		return get(TOPICTITLE);
	}
	public String getMyIcon(){
		// Each profile getter re-parses the stored profile JSON and returns an empty string when
		// the JSON is absent or lacks the field.
		String profile = get(PROFILESTRING);
		JsonObject object = new JsonParseUtils(profile).getJsonObject();
		if (object!=null&&object.has("icon_url")) {
			return object.get("icon_url").getAsString();
		}else {
		return "";
		}
	}
	public String getScreen_Name(){
		String profile = get(PROFILESTRING);
		JsonObject object = new JsonParseUtils(profile).getJsonObject();
		if (object!=null&&object.has("screen_name")) {
			return object.get("screen_name").getAsString();
		}else {
		return "";
		}
	}
	
	public String getMyGender(){
		String profile = get(PROFILESTRING);
		JsonObject object = new JsonParseUtils(profile).getJsonObject();
		if (object!=null&&object.has("user_gender")) {
			return object.get("user_gender").getAsString();
		}else {
		return "";
		}
	}
	public JsonObject getMyProfile(){
		String profile = get(PROFILESTRING);
		return new JsonParseUtils(profile).getJsonObject();
	}
	public String[] getStudyStautsStrins(){
		// Returns a new array of six labels on each call.
		return new String[] {"弃疗口语学渣", "口语新人", "口语爱好者","口语好学生", "口语学霸", "超级口语学霸" };
	}
}
