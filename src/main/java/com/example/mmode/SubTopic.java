/*
 * Holds one sub-topic row: parent id, title, level, update time and tips are fixed at
 * construction, while id is filled in later.
 */
package com.example.mmode;

/**
 * 子话题
 */
public class SubTopic {
	/**
	 * Stays 0 until setId is called, because the constructor takes no id.
	 */
	private int id;
	private int pid;
	private String title;
	private int level;
	private String updatetime;
	private String tips;

	public SubTopic(int pid, String title, int level, String updatetime, String tips) {
		this.pid = pid;
		this.title = title;
		this.level = level;
		this.updatetime = updatetime;
		this.tips = tips;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public String getTitle() {
		return title;
	}
}
