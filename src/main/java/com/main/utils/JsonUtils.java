/*
 * Converts server JSON text into the app's model objects, including profiles, messages, subtopics,
 * topics, words, diggs, posts and questions. string2Profile and string2Posts parse with Gson
 * through JsonParseUtils; the other parsers use org.json. List parsers start from an empty list,
 * and when a parse exception is caught they return the items added before the failure. The
 * org.json single-object parsers return null when parsing throws. Object2Jsons works in the other
 * direction, writing an object's declared fields as a flat JSON object of strings.
 */
package com.main.utils;

import android.content.ContentValues;

import com.example.mmode.Digg;
import com.example.mmode.HttpResultSet;
import com.example.mmode.Msg;
import com.example.mmode.Posts;
import com.example.mmode.Profile;
import com.example.mmode.Question;
import com.example.mmode.SubTopic;
import com.example.mmode.Topic;
import com.example.mmode.TopicContent;
import com.example.mmode.Word;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solbefen.handler.InitHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Returns null for null or empty input and for JSON without a "mid" key. Otherwise every
	 * listed key except email, xingzuo and times must be present, because Gson's get returns null
	 * for a missing key and the following getAs call then throws.
	 */
	public static Profile string2Profile(String str){
		Profile profile = null;
		if(str!=null&&str.length()>0){
			InfoPrinter.printLog("profile:"+str);
			JsonParseUtils jp= new JsonParseUtils(str);
			JsonObject obj= jp.getJsonObject();
			if(obj.has("mid")){
				profile=new Profile(obj.get("user_id").getAsString(), obj.get("user_name").getAsString(), obj.get("screen_name").getAsString(),
						obj.get("user_tag").getAsString(), obj.get("icon_url").getAsString(), obj.get("user_gender").getAsString(), obj.get("mid").getAsString(), obj.get("last_update").getAsString(),
						obj.get("status").getAsInt(),obj.get("introc").getAsString(),obj.has("email")?obj.get("email").getAsString():"",obj.get("province").getAsString(),obj.get("city").getAsString(),obj.get("fdou").getAsString(),obj.has("xingzuo")?obj.get("xingzuo").getAsInt():0);
				// When the times key is missing, the study status is set to 0.
				profile.setStudystatus(obj.has("times")?obj.get("times").getAsInt():0);
				return profile;
			}
		}
		return profile;
	}
	
	/**
	 * Uses the same field mapping as string2Profile, but with org.json. Profiles parsed before a
	 * bad element stay in the returned list, and null or empty input gives an empty list.
	 */
	public static List<Profile> string2Profiles(String str){
		List<Profile> profiles = new ArrayList<Profile>();
		Profile profile = null;
		if(str!=null&&str.length()>0){
			InfoPrinter.printLog("profile:"+str);
			JSONArray array;
			try {
				array = new JSONArray(str);
				JSONObject obj=null;
				for(int i=0;i<array.length();i++){
					obj= array.getJSONObject(i);
					profile=new Profile(obj.getString("user_id"), obj.getString("user_name"), obj.getString("screen_name"),
							obj.getString("user_tag"), obj.getString("icon_url"), obj.getString("user_gender"), obj.getString("mid"), obj.getString("last_update"),
							obj.getInt("status"),obj.getString("introc"),obj.has("email")?obj.getString("email"):"",obj.getString("province"),obj.getString("city"),obj.getString("fdou"),obj.has("xingzuo")?obj.getInt("xingzuo"):0);
					profile.setStudystatus(obj.has("times")?obj.getInt("times"):0);
					profiles.add(profile);
				}
				return profiles;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return profiles;
	}
	/**
	 * Returns null if the text is not a JSON object or a required key is missing. The two zeros
	 * and the one-byte array are constant constructor arguments, not values read from the JSON.
	 */
	public static Msg string2Msg(String str){
		Msg msg = null;
		try {
			JSONObject obj= new JSONObject(str); 
			msg= new Msg(obj.getString("msgid"), obj.getString("tow"), obj.getString("fromw"), 0, 
					obj.getString("keywords"), new byte[1],obj.getString("voiceurl"), 0,
					obj.getString("topicid"), obj.getString("createtime"), obj.getInt("duration"),
					obj.getString("sessionid"), obj.getString("tomid"), obj.getString("frommid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}
	/**
	 * Maps each element the same way string2Msg does. The first failure stops the loop, and the
	 * messages parsed before it are kept.
	 */
	public static List<Msg> string2MsgList(String str){
		List<Msg> msgs = new ArrayList<Msg>();
		try {
			JSONArray array = new JSONArray(str); 
			JSONObject obj=null;
			for(int i=0;i<array.length();i++){
				obj= array.getJSONObject(i);
				Msg msg = null;
				
				msg= new Msg(obj.getString("msgid"), obj.getString("tow"), obj.getString("fromw"), 0, 
						obj.getString("keywords"), new byte[1],obj.getString("voiceurl"), 0,
						obj.getString("topicid"), obj.getString("createtime"), obj.getInt("duration"),
						obj.getString("sessionid"), obj.getString("tomid"), obj.getString("frommid"));
				 msgs.add(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgs;
	}
	
	/**
	 * Returns a two-element array: index 0 holds the List<SubTopic> and index 1 the
	 * List<ContentValues>, so callers must cast both entries back. The ContentValues list stays
	 * empty unless hasInsert is true. Each row stores the subtopic id under key_t, the element's
	 * raw JSON under value_t, and a topic id.
	 */
	public static Object[] string2SubtopicList(String str,boolean hasInsert){
		List<SubTopic> list= new ArrayList<SubTopic>();
		List<ContentValues> contentValues= new ArrayList<ContentValues>();
		try {
			JSONArray array = new JSONArray(str); 
			for(int i=0;i<array.length();i++){
				JSONObject object = array.getJSONObject(i);
				SubTopic sub= new SubTopic(object.getInt("pid"), object.getString("title"),object.getInt("level"), object.getString("updatetime"), object.getString("tips"));
				sub.setId(object.getInt("id"));
				if(hasInsert){
					ContentValues content= new ContentValues();
					content.put("key_t",sub.getId());
					content.put("value_t",object.toString());
					// The topic id comes from shared InitHelper state at parse time, not from the
					// JSON, so the rows take whatever topic is current when this runs.
					content.put("topicid",InitHelper.getInstance().getTopicid()); 
					contentValues.add(content);
				}
				
				list.add(sub);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new Object[]{list,contentValues};
	}
	/**
	 * Catches any exception and returns null in that case.
	 */
	public static SubTopic string2Subtopic(String string){
		SubTopic subTopic = null;
		try {
			JSONObject object = new JSONObject(string);
			subTopic= new SubTopic(object.getInt("pid"), object.getString("title"),object.getInt("level"), object.getString("updatetime"), object.getString("tips"));
			subTopic.setId(object.getInt("id"));
		} catch (Exception e) {
			subTopic = null;
		}
		return subTopic;
	}
	/**
	 * Maps subtopics the same way as the two-argument overload but builds no ContentValues rows.
	 */
	public static List<SubTopic> string2SubtopicList(String str){
		List<SubTopic> list= new ArrayList<SubTopic>();
		try {
			JSONArray array = new JSONArray(str); 
			for(int i=0;i<array.length();i++){
				ContentValues content= new ContentValues();
				JSONObject object = array.getJSONObject(i);
				SubTopic sub= new SubTopic(object.getInt("pid"), object.getString("title"),object.getInt("level"), object.getString("updatetime"), object.getString("tips"));
				sub.setId(object.getInt("id"));
				list.add(sub);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Reflects over the fields declared by the object's own class, not its superclasses, and skips
	 * fields whose value is null. Every value is quoted from its toString(), so numbers come out
	 * as strings; for example, a field count=3 gives {"count":"3"}.
	 */
	public static String Object2Jsons(Object obj) {
		// 获取实体类的所有属性，返回Field数组
		Field[] fields = obj.getClass().getDeclaredFields();
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// 遍历所有属性
		for (int j=0; j<fields.length; j++) {
			try {
				fields[j].setAccessible(true);
				// 获取属性的值
				Object object = fields[j].get(obj);
				if(object!=null){
					sb.append("\"");
					sb.append(fields[j].getName());
					sb.append("\"");
					sb.append(":");
					sb.append("\"");
					sb.append(object.toString());
					sb.append("\"");
					// The comma depends on the field index, not on whether a later field gets
					// written. For fields a and b with b null, "a" is followed by a comma that the
					// check after the loop removes.
					if(j<fields.length-1){
						sb.append(",");
					}
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
		}
		if(sb.charAt(sb.length()-1)==','){
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("}");
		// The result is also printed to standard output on every call.
		System.out.print("Object2String:"+sb.toString());
		return sb.toString();
	}
	/**
	 * Any exception is swallowed, and the topics parsed so far are returned. The subs key is
	 * optional and defaults to an empty string.
	 */
	public static List<Topic> getTopicsFromJson(String str){
		List<Topic> list = new ArrayList<Topic>();
		try {
			JSONArray arr= new JSONArray(str);
			for(int i=0;i<arr.length();i++){
				Topic t= new Topic();
				JSONObject obj= arr.getJSONObject(i);
				t.setTitle(obj.getString("title"));
				t.setTpcIcon(obj.getString("topicicon"));
				t.setID(obj.getInt("id"));
				t.setContent(obj.has("subs")? obj.getString("subs"):"");
				list.add(t);
			}
		} catch (Exception e) {
		}
		return list;
	}
	
	public static List<Word> getWordFromJson(String str){
		List<Word> list= new ArrayList<Word>();
		try {
			JSONArray arr= new JSONArray(str);
			for(int i=0;i<arr.length();i++){
				JSONObject obj= arr.getJSONObject(i);
				Word w= new Word(obj.getString("word"), obj.getString("detail"));
				list.add(w);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * The result object is created before parsing so each key can be set one at a time. It is
	 * replaced with null on any JSONException. The attach key is optional.
	 */
	public static HttpResultSet getPosterResult(String string){
		HttpResultSet result=null;
		try {
			result=new HttpResultSet();
			JSONObject obj= new JSONObject(string);
			result.setCode(obj.getString("code"));
			result.setMessage(obj.getString("message"));
			result.setAttach(obj.has("attach")?obj.getString("attach"):"");
		} catch (JSONException e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
	/**
	 * All nine keys are required; a missing key ends parsing and returns the diggs collected so
	 * far.
	 */
	public static List<Digg> string2Digg(String string){
		List<Digg> diggs= new ArrayList<Digg>();
		
		try {
			JSONArray array= new JSONArray(string);
			for(int i=0;i<array.length();i++){
				JSONObject object= array.getJSONObject(i);
				Digg digg=new Digg(object.getString("title"), object.getString("descs"), object.getString("link"), object.getString("guid"), object.getString("pubdate")
						, object.getString("imageurl"), object.getString("scaleimage") ,object.getString("id"), object.getString("catalog"));
				diggs.add(digg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return diggs;
	}
	public static List<TopicContent> string2TopicContent(String string){
		List<TopicContent> topiccontents= new ArrayList<TopicContent>();
		
		try {
			JSONArray array= new JSONArray(string);
			for(int i=0;i<array.length();i++){
				JSONObject object= array.getJSONObject(i);
				TopicContent topiccontent=new TopicContent(object.getString("sid"), object.getString("createtime"), object.getString("role"), object.getString("spk"), object.getString("content"));
				topiccontents.add(topiccontent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topiccontents;
	}
	/**
	 * Each Posts object reads its own fields from its JsonObject. The size check only skips the
	 * loop; both paths return the same list.
	 */
	public static List<Posts> string2Posts(String string){
		List<Posts> posts= new ArrayList<Posts>();
		JsonParseUtils jp= new JsonParseUtils(string);
		JsonArray array= jp.getJsonArray();
		if(array.size()>0){
			for (int i=0;i<array.size();i++) {
				posts.add(new Posts(array.get(i).getAsJsonObject()));
			}
			return posts;
		}
		return posts;
	} 
	/**
	 * Only qid, content, image, title, smallimage and descr are read. The second and third
	 * constructor arguments are always empty strings.
	 */
	public static Question string2Question(String string){
		Question question = null;
		try {
			JSONObject object = new JSONObject(string);
			question = new Question(object.getString("qid"), "", "", object.getString("content" ),object.getString("image"), object.getString("title")
					, object.getString("smallimage"), object.getString("descr"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return question;
	}
	/**
	 * Each element is turned back into text and passed to string2Question. An element that is
	 * missing a key therefore adds null to the list instead of stopping the loop.
	 */
	public static List<Question> string2Questions(String string){
		List<Question> questions = new ArrayList<Question>();
		try {
			JSONArray array = new JSONArray(string);
			for(int i=0;i<array.length();i++){
				questions.add(string2Question(array.getJSONObject(i).toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return questions;
	}
}
