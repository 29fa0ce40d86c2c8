/*
 * Plain holder for one speech entry within a topic, with every value kept as a String, including
 * the owning topic id and creation time.
 */
package com.example.mmode;

public class TopicContent {

	private int id;
	private String sid;// 所属话题id
	private String createtime;// 创建时间
	private String role;// 座位号
	private String spk;// 参与者呢称
	private String content;

	/**
	 * Arguments fill sid, createtime, role, spk and content in that order; id is not set by either
	 * constructor and stays 0.
	 */
	public TopicContent(String sid, String ctm, String role, String spk,
			String cnt) {
		this.sid = sid;
		this.createtime = ctm;
		this.role = role;
		this.spk = spk;
		this.content = cnt;
	}

	public TopicContent() {

	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSid() {
		return this.sid;
	}

	public void setCreatetime(String ctm) {
		this.createtime = ctm;
	}

	public String getCreatetime() {
		return this.createtime;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRole() {
		return this.role;
	}

	public void setSpk(String spk) {
		this.spk = spk;
	}

	public String getSpk() {
		return this.spk;
	}

	public void setContent(String cnt) {
		this.content = cnt;
	}

	public String getContent() {
		return this.content;
	}

}
