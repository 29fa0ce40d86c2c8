/*
 * Represents one pushed chat message, built from a server JSON object, from explicit values or
 * through setters. Identity rests only on msgid, so sets and maps treat messages with the same
 * msgid as one. getDuration reports a minimum value instead of the raw stored one. The class is
 * Serializable with a fixed version id.
 */
package com.example.mmode;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * 每次push过来的消息
 *
 */
public class Msg implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String msgid;
    /**
     * tow and fromw start as empty strings, so the no-arg constructor gives non-null values for
     * them.
     */
    private String tow = "";
    private String fromw = "";
    private int type;
    private String keywords;
    private byte voice[];
    private String voiceurl;
    private int status;
    private String topicid;
    private String createtime;
    private int duration;

    private String sessionid;//session-id
    private int id;
    private String tomid;//对应mmode的mid
    private String frommid;//对应mmode的mid

    public Msg() {
    }

    /**
     * Parses only when json is non-null and has msgid. Every other key read here must then be
     * present, because Gson's get returns null for a missing key and calling getAsString on that
     * throws. voice and id are not read here and keep their defaults.
     */
    public Msg(JsonObject json) {
        if (json != null && json.has("msgid")) {
            setMsgid(json.get("msgid").getAsString());
            setTow(json.get("tow").getAsString());
            setFromw(json.get("fromw").getAsString());
            setType(json.get("type").getAsInt());
            setKeywords(json.get("keywords").getAsString());
            setVoiceurl(json.get("voiceurl").getAsString());
            setStatus(json.get("status").getAsInt());
            setDuration(json.get("duration").getAsInt());
            setTopicid(json.get("topicid").getAsString());
            setCreatetime(json.get("createtime").getAsString());
            setSessionid(json.get("sessionid").getAsString());
            setTomid(json.get("tomid").getAsString());
            setFrommid(json.get("frommid").getAsString());
        }
    }

    /**
     * Every field except id is assigned here; id stays 0 and has no setter in this class.
     */
    public Msg(String msgid, String towhere, String fromwhere, int msgtype, String keywords, byte[] voice, String voiceurl, int status, String topicid, String create_time, int duration, String sessionid, String tomid, String frommid) {
        this.msgid = msgid;
        this.tow = towhere;
        this.fromw = fromwhere;
        this.type = msgtype;
        this.keywords = keywords;
        this.voice = voice;
        this.voiceurl = voiceurl;
        this.status = status;
        this.duration = duration;
        this.topicid = topicid;
        this.createtime = create_time;
        this.sessionid = sessionid;
        this.tomid = tomid;
        this.frommid = frommid;
    }

    public void setMsgid(String id) {
        this.msgid = id;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setTow(String tow) {
        this.tow = tow;
    }

    public String getTow() {
        return tow;
    }

    public void setFromw(String fromw) {
        this.fromw = fromw;
    }

    public String getFromw() {
        return fromw;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setVoice(byte[] voice) {
        this.voice = voice;
    }

    public byte[] getVoice() {
        return voice;
    }

    public void setVoiceurl(String voiceurl) {
        this.voiceurl = voiceurl;
    }

    public String getVoiceurl() {
        return voiceurl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public String getTopicid() {
        return topicid;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setDuration(int d) {
        duration = d;
    }

    /**
     * Clamps the reported duration to at least 1000: a stored 300 returns 1000, 2500 returns 2500,
     * and 0 or a negative returns 1000. setDuration still stores the raw value.
     */
    public int getDuration() {
        return duration >= 1000 ? duration : 1000;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getTomid() {
        return this.tomid;
    }

    public void setTomid(String tomid) {
        this.tomid = tomid;
    }

    public String getFrommid() {
        return this.frommid;
    }

    public void setFrommid(String frommid) {
        this.frommid = frommid;
    }

    /**
     * Two messages are equal when they have the same runtime class and the same msgid; all other
     * fields are ignored. This needs this.msgid to be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;

        if (obj.getClass() == this.getClass()) {
            return this.msgid.equals(((Msg) obj).getMsgid());
        } else {
            return false;
        }
    }

    /**
     * Hashes msgid alone to stay consistent with equals, so a HashSet keeps one Msg per msgid.
     */
    @Override
    public int hashCode() {
        return msgid.hashCode();
    }
}
