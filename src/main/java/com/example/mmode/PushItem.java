/*
 * Holds one row of a conversation or push list: sender icon, display name, a preview string,
 * session and user ids, time and target mid. Its only logic is that the screen-name getter
 * substitutes a fixed placeholder when no name is stored.
 */
package com.example.mmode;

public class PushItem {
    private String icon;
    private String screenname;
    private String substring;
    private String subid;
    private String updatetime;
    private String sessionid;
    private String userid;
    private int status;
    private int duration;
    private String tomid;

    public PushItem() {}
    /**
     * status and duration are not parameters, so they stay 0 until their setters run. super() just
     * calls Object's constructor.
     */
    public PushItem(String icon, String updatetime, String sessionid,
                    String screen, String subString, String subid, String userid, String tomid) {
        super();
        this.icon = icon;
        this.updatetime = updatetime;
        this.sessionid = sessionid;
        this.screenname = screen;
        this.substring = subString;
        this.subid = subid;
        this.userid = userid;
        this.tomid = tomid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the stored name when it is non-null and non-empty, and a fixed Chinese placeholder
     * otherwise. The getter therefore never yields null or "", even though the field can. Example:
     * after setScreenname(""), getScreenname returns the placeholder.
     */
    public String getScreenname() {
        if (this.screenname != null && !this.screenname.equals("")) {
            return this.screenname;
        }
        else {
            return "正寻找学习伙伴";
        }
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getSubstring() {
        return substring;
    }

    public void setSubstring(String subString) {
        this.substring = subString;
    }

    public String getSubid() {
        return subid;
    }

    public void setSubid(String subId) {
        this.subid = subId;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }


    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
    public String getTomid() {
        return this.tomid;
    }

    public void setTomid(String tomid) {
        this.tomid = tomid;
    }
}
