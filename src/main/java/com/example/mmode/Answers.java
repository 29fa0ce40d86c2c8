/*
 * Holds one answer record as plain mutable fields with get/set access and no other behavior; it is
 * Serializable, so instances can go through Java object serialization.
 */
package com.example.mmode;

import java.io.Serializable;

public class Answers implements Serializable{
	private String qid;
	private String mid;
	private int likes;
	private String createtime;
	private String content;
    private String title;


	public Answers(){
	}
	/**
	 * Title is not a parameter and stays null until setTitle runs. The int argument is stored in
	 * likes, which setLike and getLike read and write.
	 */
	public Answers(String qid,String mid,String createtime,int like, String content) {
		this.qid = qid;
		this.mid = mid;
		this.createtime = createtime;
		likes = like;
		this.content = content;
	}

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setQid(String q){
		qid = q;
	}
	public String getQid(){
		return qid;
	}
	
	public void setMid(String m){
		mid = m;
	}
	public String getMid(){
		return mid;
	}
	public void setCreatetime(String c){
		createtime = c;
	}
	public String getCreatetime(){
		return createtime;
	}
	
	public void setLike(int l){
		likes = l;
	}
	public int getLike(){
		return likes;
	}
	public void setContent(String c){
		content = c;
	}
	public String getContent(){
		return content;
	}
	
}
