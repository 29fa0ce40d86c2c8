/*
 * Represents one push notification, built either from a server JSON object or from a string map.
 * Both paths keep a whole-record JsonObject in object and the parsed extras in object_extras, and
 * the getters below read from those two. The getters without an Extras prefix assume their keys
 * exist, while the Extras ones fall back to "" or 0.
 */
package com.example.mmode;

import com.google.gson.JsonObject;
import com.main.utils.JsonParseUtils;

import java.util.HashMap;

public class PushMessage {
    private int id;
    private String title;
    private String extras;
    private long createtime;
    private int status;
    private String mid;
    private String rela_mid;

    /**
     * object_extras is the parsed extras and object is the whole record. The getters read from
     * these rather than from the plain fields.
     */
    private JsonObject object_extras;
    private JsonObject object;

    /**
     * jsonObject must be non-null and contain all seven keys. extras must be a JSON object, since
     * getAsJsonObject throws on any other element. The string form of extras is its JSON text,
     * obtained through toString.
     */
    public PushMessage(JsonObject jsonObject) {
        this.setId(jsonObject.get("id").getAsInt());
        this.setTitle(jsonObject.get("title").getAsString());
        this.setExtras(jsonObject.get("extras").toString());
        this.setCreatetime(jsonObject.get("createtime").getAsLong());
        this.setStatus(jsonObject.get("status").getAsInt());
        this.setMid(jsonObject.get("mid").getAsString());
        this.setRela_mid(jsonObject.get("rela_mid").getAsString());
        this.object_extras = jsonObject.get("extras").getAsJsonObject();
        this.object = jsonObject;
    }
	/**
	 * id, createtime and status are parsed from strings, so a missing or non-numeric value throws
	 * NumberFormatException. object is rebuilt with every value as a string and also gets the
	 * map's name entry, which getPostName reads.
	 */
	public PushMessage(HashMap<String,String> hashMap) {
		this.setId(Integer.parseInt(hashMap.get("id")));
        this.setTitle(hashMap.get("title"));
        this.setExtras(hashMap.get("extras"));
        this.setCreatetime(Long.parseLong(hashMap.get("createtime")));
        this.setStatus(Integer.parseInt(hashMap.get("status")));
        this.setMid(hashMap.get("mid"));
        this.setRela_mid(hashMap.get("rela_mid"));
        this.object = new JsonObject();
        this.object.addProperty("id",hashMap.get("id"));
        this.object.addProperty("title",hashMap.get("title"));
        this.object.addProperty("createtime",hashMap.get("createtime"));
        this.object.addProperty("status",hashMap.get("status"));
        this.object.addProperty("mid",hashMap.get("mid"));
        this.object.addProperty("rela_mid",hashMap.get("rela_mid"));
        this.object.addProperty("name",hashMap.get("name"));

        // In this path extras is stored as the raw map string, and object_extras is whatever
        // JsonParseUtils returns for it.
        JsonParseUtils jsonParserUtils = new JsonParseUtils(this.getExtras());
        this.object_extras = jsonParserUtils.getJsonObject();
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

    public String getExtras() {
        return extras;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getRela_mid() {
        return rela_mid;
    }

    public void setRela_mid(String rela_mid) {
        this.rela_mid = rela_mid;
    }

    /**
     * These four getters check neither for a null object_extras nor for a missing key, unlike the
     * Extras getters below.
     */
    public String getScreenName() {
        return this.object_extras.get("screen_name").getAsString();
    }

    public String getIconUrl() {
        return this.object_extras.get("icon_url").getAsString();
    }

    public String getGender() {
        return this.object_extras.get("user_gender").getAsString();
    }

    public String getXingzuo() {
        return this.object_extras.get("xingzuo").getAsString();
    }
    /**
     * Reads name from object. The map constructor always adds this key, while the JSON constructor
     * has it only if the source object did.
     */
    public String getPostName() {
        return this.object.get("name").getAsString();
    }
    public String getPostId() {
        return this.object_extras.has("postid") ? this.object_extras.get("postid").getAsString() : "";
    }
    /**
     * Each of these returns "" when object_extras is null or lacks its key, and
     * getExtrasVoiceDuration returns 0 in the same cases. Example: extras {"text":"hi"} gives
     * getExtrasText "hi" and getExtrasVoice "".
     */
    public String getExtrasText() {
        return this.object_extras != null ? (this.object_extras.has("text") ? this.object_extras.get("text").getAsString() : "") : "";
    }
    public String getExtrasAwesome() {
        return this.object_extras != null ? (this.object_extras.has("awesome") ? this.object_extras.get("awesome").getAsString() : "") : "";
    }
    public String getExtrasCommentForPost() {
        return this.object_extras != null ? (this.object_extras.has("comment") ? this.object_extras.get("comment").getAsString() : "") : "";
    }
    public String getExtrasYouyongForPost() {
        return this.object_extras != null ? (this.object_extras.has("youyong") ? this.object_extras.get("youyong").getAsString() : "") : "";
    }
    public String getExtrasVoice() {
        return this.object_extras != null ? (this.object_extras.has("voice") ? this.object_extras.get("voice").getAsString() : "") : "";
    }
    public long getExtrasVoiceDuration() {
        return this.object_extras != null ? (this.object_extras.has("voice_duration") ? this.object_extras.get("voice_duration").getAsLong() : 0) : 0;
    }
}
