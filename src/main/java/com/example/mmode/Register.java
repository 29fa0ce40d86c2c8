/*
 * Serializable value object for a user registration, filled either by the all-fields constructor
 * or by the no-argument constructor and setters. It does no validation, so any field may be null.
 */
package com.example.mmode;

import java.io.Serializable;

/**
 * 用户注册类
 */
public class Register implements Serializable{
	private String username;
	private String email;
	
	private String password;
	private String gender;
	
	private String screenname;
	
	private String userid;
	private String mid;
	
	public Register(){}
	/**
	 * Arguments map one to one onto fields in declaration order, ending with userid then mid.
	 */
	public Register(String username, String email, String password, String gender, String screenname, String userid, String mid) {
		this.username = username;
		this.email = email;
		this.password = password;
		this.gender = gender;
		this.screenname = screenname;
		this.userid = userid;
		this.mid = mid;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return this.username;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return this.email;
	}
	
	/**
	 * Stores the password exactly as passed, with no hashing or checks.
	 */
	public void setPassword(String passowrd) {
		this.password = passowrd;
	}
	public String getPassword() {
		return this.password;
	}
	
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getGender() {
		return this.gender;
	}
	
	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}
	public String getScreenname() {
		return this.screenname;
	}
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
}
