/*
 * Represents one post parsed from a server JSON object, keeping the source object and the extras
 * field as JSON text. getExtraJsonObject re-parses that text on each call and returns an empty
 * object when there is nothing usable.
 */
package com.example.mmode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 帖子实体类
 */
public class Posts {
	private int id ;
	private String title;
	private String extras;
	private String mid;
	private long createtime;
	private int quanid;
	private int status;
	private String text;
	private int topicid;
	/**
	 * Holds the object the post was built from, or null when the constructor skipped parsing.
	 */
	private JsonObject jsonObject;


	public Posts(JsonObject jsonObject) {
		// Parsing runs only for a non-null object with an id key. Then title, extras, mid, quanid,
		// status, text and createtime must all be present, or Gson's null return makes the
		// conversion throw. topicid is never read here and stays 0.
		if (jsonObject != null && jsonObject.has("id")) {
			this.setId(jsonObject.get("id").getAsInt());
			this.setTitle(jsonObject.get("title").getAsString());
			// toString keeps the extras element as JSON text, so an object stays an object and a
			// string value keeps its quotes, which lets getExtraJsonObject parse it back.
			this.setExtras(jsonObject.get("extras").toString());
			this.setMid(jsonObject.get("mid").getAsString());
			this.setQuanid(jsonObject.get("quanid").getAsInt());
			this.setStatus(jsonObject.get("status").getAsInt());
			this.setText(jsonObject.get("text").getAsString());
			this.setCreatetime(jsonObject.get("createtime").getAsLong());
			this.jsonObject = jsonObject;
		}
	}

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

    public String getExtras() {
		return extras;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

    public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

    public int getQuanid() {
		return quanid;
	}

	public void setQuanid(int quanid) {
		this.quanid = quanid;
	}
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTopicid() {
		return topicid;
	}

	public void setTopicid(int topicid) {
		this.topicid = topicid;
	}

	
	public JsonObject getJsonObject() {
		return this.jsonObject;
	}
	/**
	 * Returns an empty JsonObject when extras is null or parses to something other than an object.
	 * Example: extras "[1,2]" parses to an array and gives {}, while "{\"a\":1}" gives that
	 * object. A new parse runs on each call, so changes to the result are not stored back.
	 */
	public JsonObject getExtraJsonObject(){
		if (this.extras == null) {
			return new JsonObject();
		}
		JsonElement element = new JsonParser().parse(this.extras);
		return !element.isJsonNull() && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}
	
}
