/*
 * Holds one circle record built from a Gson JsonObject or from explicit values, keeping the extras
 * field as raw JSON text. The JSON constructor copies scalar keys into fields and serializes the
 * extras element to a string. getXuanyan, getQuanziIconUrl and getExtraJsonObject each parse that
 * text again on every call rather than keeping a parsed object.
 */
package com.example.mmode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Quanzi {
	private int id;
	private String name;
	private String createUserMid;
	private long createTime;
	private String extras;
	private int addpost;
	private int topicid;
	private JsonObject jsonObject;

	public Quanzi(JsonObject jsonObj){
		// A null or id-less object leaves every field at its default: 0 for numbers, null strings
		// and a null jsonObject.
		if(jsonObj== null) return;
		if(jsonObj.has("id")){
			setId(jsonObj.get("id").getAsInt());
			setName(jsonObj.has("name") ? jsonObj.get("name").getAsString():"");
			// Apart from name, these keys must be present, since Gson's get returns null for a
			// missing key.
			setCreateUserMid(jsonObj.get("createusermid").getAsString());
			setCreateTime(jsonObj.get("createtime").getAsLong());
			// toString writes the element back as JSON, so an extras object like {"icon":"a"} is
			// stored as that text and can be parsed later.
			setExtras(jsonObj.get("extras").toString());
			setTopicid(jsonObj.get("topicid").getAsInt());
			setAddpost(jsonObj.get("addpost").getAsInt());
			jsonObject = jsonObj;
		}
	}
	/**
	 * topicid and addpost stay 0 and jsonObject stays null with this constructor.
	 */
	public Quanzi(int id, String name, String createusermid, long createtime, String extras){
		this.id = id;
		this.name = name;
		this.createUserMid = createusermid;
		this.createTime = createtime;
		this.extras = extras;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCreateUserMid() {
		return createUserMid;
	}
	public void setCreateUserMid(String createUserMid) {
		this.createUserMid = createUserMid;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public String getExtras() {
		return extras;
	}
	public void setExtras(String extras) {
		this.extras = extras;
	}

	public int getTopicid() {
		return topicid;
	}

	public void setTopicid(int topicid) {
		this.topicid = topicid;
	}

	public int getAddpost() {
		return addpost;
	}

	public void setAddpost(int addpost) {
		this.addpost = addpost;
	}
	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	/**
	 * 获取宣言
	 */
	public String getXuanyan() {
		// extras must parse to a JSON object here; getExtraJsonObject is the variant that falls
		// back to an empty object.
		JsonObject extrasObj = new JsonParser().parse(extras).getAsJsonObject();
		return extrasObj.has("xuanyan") ? extrasObj.get("xuanyan").getAsString():"";
	}
	/**
	 * 获取圈子图片链接
	 */
	public String getQuanziIconUrl(){
		JsonObject extrasObj = new JsonParser().parse(extras).getAsJsonObject();
		return extrasObj.has("icon") ? extrasObj.get("icon").getAsString():"";
	}
	public JsonObject getJsonObject() {
		return jsonObject;
	}
	/**
	 * 获取圈子的Extras的Json对象
	 */
	public JsonObject getExtraJsonObject(){
		JsonElement je = new JsonParser().parse(extras);
		if(je.isJsonNull() || !je.isJsonObject())
			return new JsonObject();
		return je.getAsJsonObject();
	}
}
