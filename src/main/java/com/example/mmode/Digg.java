/*
 * Carries one recommended-reading item as Serializable string fields, filled by one of three
 * constructors or by the setters. No field is checked or derived from another.
 */
package com.example.mmode;

import java.io.Serializable;

/**
 * 推荐阅读实体类
 */
public class Digg implements Serializable{
	private String id;//id
	private String title;//标题
	private String descs;//描述
	private String link;//连接
	private String guid;//guid
	private String pubdate;//发表时间
	private String imageurl;//图片
	private String scaleimage;//图片
	private String catalog;//类型
    private String sourcecode;//源码
	

	public Digg(){
		
	}
	
	/**
	 * Fields not in this list (catalog, sourcecode) stay null until their setters run. The desc
	 * argument is stored in descs, which getDesc and setDesc expose.
	 */
	public Digg(String title,String desc,String link,String guid,String pubdate,String imageurl,String scaleimage,String id){
		this.title = title;
		this.descs = desc;
		this.link = link;
		this.guid = guid;
		this.pubdate = pubdate;
		this.imageurl = imageurl;
		this.scaleimage = scaleimage;
		this.id = id;
	}

    /**
     * Delegates to the eight-argument constructor first, so every shared field is assigned before
     * catalog; sourcecode still stays null.
     */
    public Digg(String title,String desc,String link,String guid,String pubdate,String imageurl,String scaleimage,String id,String catalog) {
        this(title,desc,link,guid,pubdate,imageurl,scaleimage,id);
        this.catalog = catalog;
    }
    public void setTitle(String t){
		title = t;
	}

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getCatalog() {
        return catalog;
    }
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSourcecode() {
        return sourcecode;
    }
    public void setSourcecode(String sourcecode) {
        this.sourcecode = sourcecode;
    }

    public String getTitle(){
		return title;
	}
	public void setDesc(String d){
		descs = d;
	}
	public String getDesc(){
		return descs;
	}
	public void setLink(String l){
		link = l;
	}
	public String getLink(){
		return link;
	}
	public void setGuid(String g){
		guid = g;
	}
	public String getGuid(){
		return guid;
	}
	public void setPubdate(String p){
		pubdate = p;
	}
	public String getPubdate(){
		return pubdate;
	}
	public void setImageurl(String imageurl){
		this.imageurl = imageurl;
	}
	public String getImageurl(){
		return imageurl;
	}
	
	/**
	 * The accessors say ScaleImage while the field is scaleimage, so JavaBeans introspection
	 * reports the property as scaleImage.
	 */
	public String getScaleImage(){
		return scaleimage;
	}
	public void setScaleImage(String scale){
		scaleimage = scale;
	}
	
}
