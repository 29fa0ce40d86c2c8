/*
 * Holds a user profile as Serializable fields, filled from a server JSON object, from a full
 * argument list or through setters. The JSON path needs some keys and falls back to empty strings
 * for others. xingzuo defaults to -1, and the getStudystatus and setStudystatus pair reads and
 * writes the field times.
 */
package com.example.mmode;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * MMODE用户资料
 */
public class Profile implements Serializable {
    private String user_id;
    private String user_name;
    private String screen_name;
    private String user_tag;
    private String user_gender;
    private String mid;
    private String last_update;
    private String introc;
    private String email;
    private int status;
    private String icon_url;
    private String city;
    private String province;
    private String fdou;
    /**
     * -1 is the starting value. It stays only if neither the JSON path nor the full constructor
     * assigns xingzuo, for example when the JSON constructor gets null.
     */
    private int xingzuo = -1;
    /**
     * Only getStudystatus and setStudystatus touch this field. Neither constructor sets it, so it
     * stays 0 until the setter runs.
     */
    private int times;

    public Profile() {
    }

    //JSON格式产生Profile
    public Profile(JsonObject profile) {
        // A null argument leaves every field at its default: strings null, status 0, times 0 and
        // xingzuo -1.
        if (profile != null) {
            // icon_url, user_id, introc, fdou, user_tag and last_update fall back to "" when
            // absent. mid, user_gender, xingzuo and screen_name are read unconditionally, so a
            // missing one makes Gson's null return throw. user_name, email, status, province and
            // city are never read here.
            this.icon_url = profile.has("icon_url") ? profile.get("icon_url").getAsString() : "";
            this.mid = profile.get("mid").getAsString();
            this.user_gender = profile.get("user_gender").getAsString();
            this.xingzuo = profile.get("xingzuo").getAsInt();
            this.screen_name = profile.get("screen_name").getAsString();
            this.setUser_id(profile.has("user_id") ? profile.get("user_id").getAsString() : "");
            this.setIntroc(profile.has("introc") ? profile.get("introc").getAsString() : "");
            this.setFdou(profile.has("fdou") ? profile.get("fdou").getAsString() : "");
            this.setUser_tag(profile.has("user_tag") ? profile.get("user_tag").getAsString() : "");
            this.setLast_update(profile.has("last_update") ? profile.get("last_update").getAsString() : "");
        }
    }

    /**
     * Assigns every field except times, which stays 0. Note the argument order: icon_url comes
     * before user_gender, and xingzuo comes last.
     */
    public Profile(String user_id, String user_name, String screen_name, String user_tag, String icon_url, String user_gender, String mid, String last_update, int status, String introc, String email, String province, String city, String fdou,int xingzuo) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.screen_name = screen_name;
        this.user_tag = user_tag;
        this.icon_url = icon_url;
        this.user_gender = user_gender;
        this.mid = mid;
        this.last_update = last_update;
        this.status = status;
        this.introc = introc;
        this.email = email;
        this.province = province;
        this.city = city;
        this.fdou = fdou;
        this.xingzuo = xingzuo;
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
        return this.user_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getScreen_name() {
        return this.screen_name;
    }

    public void setUser_tag(String user_tag) {
        this.user_tag = user_tag;
    }

    public String getUser_tag() {
        return this.user_tag;
    }

    public void setUser_gender(String user_gender) {
        this.user_gender = user_gender;
    }

    public String getUser_gender() {
        return this.user_gender;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMid() {
        return this.mid;
    }

    public void setLast_update(String last_update) {
        this.last_update = last_update;
    }

    public String getLast_update() {
        return this.last_update;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getIcon_url() {
    	return this.icon_url;
    }

    public void setIntroc(String _in) {
        this.introc = _in;
    }
    public String getIntroc() {
        return this.introc;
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

	public int getStudystatus() {
		return times;
	}

	public void setStudystatus(int studystatus) {
		this.times = studystatus;
	}
}
