/*
 * Serializable record of a client registration: user id, channel id, device info, version and
 * topic id, all as strings.
 */
package com.example.mmode;

import java.io.Serializable;

public class Users implements Serializable{
	
	private int id;
	private String user_id;
	private String chanel_id;
	private String deviceinfo; 
	private String version;
	/**
	 * Kept as a String here, whereas Quanzi holds its topicid as an int.
	 */
	private String topicid;
	
	/**
	 * minfo is stored as deviceinfo; id is not set by any constructor or setter and stays 0.
	 */
	public Users(String user_id, String chanel_id, String minfo, String version, String topicid){
		this.user_id = user_id;
		this.chanel_id = chanel_id;
		this.deviceinfo = minfo;
		this.version = version;
		this.topicid = topicid;
	}
	
	public Users(){
		
	}
	
	public void setUser_id(String user_id){
		this.user_id = user_id;
	}
	
	public String getUser_id(){
		return this.user_id;
	}
	
	public void setChanel_id(String chanel_id){
		this.chanel_id = chanel_id;
	}
	
	public String getChanel_id(){
		return this.chanel_id;
	}
	
	public void setDeviceinfo(String deviceinfo){
		this.deviceinfo = deviceinfo;
	}
	
	public String getDeviceinfo(){
		return this.deviceinfo;
	}
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public String getVersion(){
		return this.version;
	}
	
	public String getTopicid() {
		return topicid;
	}
	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}
}
