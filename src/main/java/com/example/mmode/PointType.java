/*
 * Defines integer codes for point-earning or point-losing actions, plus a static table that maps
 * each code, written as a decimal string, to its point change, also a string. getPoint does only a
 * map lookup and does no parsing or arithmetic.
 */
package com.example.mmode;

import java.util.HashMap;

public class PointType {
	//每日签到
	public static final int SIGN_IN = 1;
	//听完一段语音
	public static final int LISTEN_VOICEMESSAGE_COMPLETE = 2;
	//点击友用
	public static final int CLICK_YOUYONG = 3;
	//回复文字
	public static final int REPLY_TEXT = 4;
	//回复语音
	public static final int REPLY_VOICE = 5;
	//提问点赞
	public static final int AWESOME_TO = 6;
	//回复@文字
	public static final int REPLY_AT_TEXT = 7;
	//回复@语音
	public static final int REPLY_AT_VOICE = 8;
	//完善资料
	public static final int ADD_PROFILE_IMAGE = 9;
	//回复点赞
	public static final int AWESOME_FROM = 10;
	//报名圈子
	public static final int ATTEND_QUANZI = 11;
	//未签到-50积分
    public static final int SIGN_NOT_IN_2 = 12;
    //长期不签到-150
    public static final int SIGN_NOT_LONGTIME = 13;
    //创建圈子+100
    public static final int CREATE_QUANZI_POST = 14;
    //发帖子+50
    public static final int CREATE_POST = 15;
    //被加友用
    public static final int YOUYONG_FROM = 16;
    //被回复
    public static final int REPLY_FROM = 17;
    //新成员加入
    public static final int NEW_MEMBER = 18;
    //注册
    public static final int REGISTER_ACCOUNT = 19;

    /**
     * Keys are the string forms of the int constants above, so callers must pass
     * String.valueOf(code); getPoint("14") returns "100". The map is public and mutable, so any
     * code can change it.
     */
    public static HashMap<String,String> pointNames = new HashMap<String, String>();
    static {
        pointNames.put("1","20");
        pointNames.put("2","5");
        pointNames.put("3","10");
        pointNames.put("4","5");
        pointNames.put("5","15");
        pointNames.put("6","5");
        pointNames.put("7","10");
        pointNames.put("8","20");
        pointNames.put("9","5");
        pointNames.put("10","20");
        pointNames.put("11","5");
        pointNames.put("12","-50");
        pointNames.put("13","-150");
        pointNames.put("14","100");
        pointNames.put("15","50");
        pointNames.put("16","10");
        // No entry exists for "17" (REPLY_FROM), so getPoint("17") returns null, as it does for
        // any unlisted key.
        pointNames.put("18","20");
        pointNames.put("19","150");
    }
    /**
     * Returns null for a null or unknown key, because HashMap.get returns null when no mapping
     * exists.
     */
    public static String getPoint(String point) {
        return pointNames.get(point);
    }
}
