/*
 * Serializable holder for one question's fields; the constructor sets all of them, and the getters
 * only read them.
 */
package com.example.mmode;

import java.io.Serializable;

/**
 * 问题实体类
 */
public class Question implements Serializable {
	/**
	 * Fixed version, so serialized copies stay readable after compatible field changes; a changed
	 * field type still breaks them.
	 */
	private static final long serialVersionUID = 1L;
	private String qid;
	private String mid;
	private String createtime;
	private String content;
	private String image;
	private String title;
	private String smallimage;
	private String descr;

	/**
	 * Arguments are stored unchecked, so any of them may be null and the getters return them as
	 * given.
	 */
	public Question(String qid, String mid, String createtime, String content,
			String image, String title, String smallimage, String descr) {
		this.qid = qid;
		this.mid = mid;
		this.createtime = createtime;
		this.content = content;
		this.image = image;
		this.title = title;
		this.smallimage = smallimage;
		this.descr = descr;
	}

	public String getQid() {
		return qid;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getSmallimage() {
		return smallimage;
	}

	public String getDescr() {
		return descr;
	}
}
