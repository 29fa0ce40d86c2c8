/*
 * User profile model built either from a Gson JsonObject for a user or from a full list of values,
 * with getters and setters for each field. The JSON constructor reads only six keys and keeps the
 * source object in jsonObject, while the long constructor fills every other field but leaves
 * jsonObject null. xingzuo starts at -1, so a profile from the no-argument constructor reports -1
 * until setXingzuo is called.
 */
package com.example.mmode;

import com.google.gson.JsonObject;

public class UserProfile {

    private String user_id;
    private String user_name;
    private String screen_name;
    private String user_tag;
    private String user_gender;
    private String mid;
    private String last_update;
    private int status;
    private String icon_url;
    private String introc;
    private String email;
    private String province;
    private String city;
    private String fdou;
	private int xingzuo = -1;
	private JsonObject jsonObject;
    
    public UserProfile(){}
    
    public UserProfile(JsonObject obj){
    	// With a null object every field keeps its default: null strings, status 0 and xingzuo -1.
    	if(obj == null){
    		return;
    	}
    	// icon_url and user_tag are optional, defaulting to "" and "2"; mid, user_gender, xingzuo
    	// and screen_name must be present because Gson's get returns null for missing keys.
    	icon_url = obj.has("icon_url") ? obj.get("icon_url").getAsString():"";
    	mid = obj.get("mid").getAsString();
    	user_gender = obj.get("user_gender").getAsString();
    	xingzuo = obj.get("xingzuo").getAsInt();
    	screen_name = obj.get("screen_name").getAsString();
    	user_tag = obj.has("user_tag") ? obj.get("user_tag").getAsString() : "2";
    	// Fields such as user_id, email and city are not read from the JSON and stay null here.
    	jsonObject = obj;
    }
    /**
     * Parameter order differs from field order: icon_url comes fifth, after user_tag, and the
     * intro argument is stored in introc.
     */
    public UserProfile(String user_id, String user_name, String screen_name,
            String user_tag, String icon_url, String user_gender, String mid,
            String last_update, int status, String intro, String email,
            String province, String city, String fdou, int xingzuo) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.screen_name = screen_name;
        this.user_tag = user_tag;
        this.icon_url = icon_url;
        this.user_gender = user_gender;
        this.mid = mid;
        this.last_update = last_update;
        this.status = status;
        this.introc = intro;
        this.email = email;
        this.province = province;
        this.city = city;
        this.fdou = fdou;
        this.xingzuo = xingzuo;
        this.initXingzuo();

    }
    
    void initXingzuo(){
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return this.user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setUser_tag(String user_tag) {
        this.user_tag = user_tag;
    }

    public String getUser_tag() {
        return user_tag;
    }

    public void setUser_gender(String user_gender) {
        this.user_gender = user_gender;
    }

    public String getUser_gender() {
        return user_gender;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMid() {
        return mid;
    }

    public void setLast_update(String time) {
        this.last_update = time;
    }

    public String getLast_update() {
        return last_update;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIntroc(String intro) {
        this.introc = intro;
    }

    public String getIntroc() {
        return introc;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public void setProvince(String p) {
        this.province = p;
    }

    public String getProvince() {
        return this.province;
    }

    public void setCity(String c) {
        this.city = c;
    }

    public String getCity() {
        return this.city;
    }

    public String getFdou() {
        return fdou;
    }

    public void setFdou(String fdou) {
        this.fdou = fdou;
    }

	public int getXingzuo() {
		return xingzuo;
	}
	public void setXingzuo(int xingzuo) {
		this.xingzuo = xingzuo;
	}


    /**
     * Backing field for the studystatus accessors; the field and property names differ, so callers
     * go through getStudystatus and setStudystatus.
     */
    private int times;
    public int getStudystatus(){
        return times;
    }
    public void setStudystatus(int studystatus){
        this.times = studystatus;
    }
	/**
	 * Holds the source JSON only when set by the JSON constructor or by setJsonObject; otherwise
	 * null.
	 */
	public JsonObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
