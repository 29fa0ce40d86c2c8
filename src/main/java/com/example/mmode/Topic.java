/*
 * Topic model whose content text is reformatted on assignment into numbered lines.
 */
package com.example.mmode;

public class Topic{
	public int ID;
    public String title;
    public int tpcType;
    public int tpcFree;
    public String tpcIcon;
    private String content;
    
	/**
	 * content is formatted through setContent here; a null content stays null.
	 */
	public Topic(int id, String ti, int tp, int tpfi, String ticon, String content) {
		this.ID = id; 
		if (content != null) {
			setContent(content);
		}
		this.tpcType = tp;
		this.tpcFree = tpfi;
		this.tpcIcon = ticon;
		this.title = ti;
	}
	public Topic(){
		
	}
	
	public String getContent(){
		return content;
	}
	public void setContent(String content){
		// The regex escapes the pipe so the split is on a literal |; String.split drops trailing
		// empty pieces, so "a|b|" yields two lines.
		String[] s = content.split("\\|");
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < s.length; i++){
			// Numbering starts at 1: "a|b" becomes "1 : a\n2 : b\n", and an empty string yields "1
			// : \n".
			sb.append(i+1);
			sb.append(" : ");
			sb.append(s[i]);
			sb.append("\n");
		}
		this.content = sb.toString();
	}
	public void setID(int id){
		this.ID = id;
	}
	/**
	 * Returns the int ID as text, for example 7 gives "7", though setID takes an int.
	 */
	public String getID(){
		return String.valueOf(this.ID);
	}
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return this.title;
	}
	public void setTpcType(int tp){
		this.tpcType = tp;
	}
	public int getTpcType(){
		return this.tpcType;
	}
	public void setTpcIcon(String tpcIcon){
		this.tpcIcon = tpcIcon;
	}
	public String getTpcIcon(){
		return tpcIcon;
	}
    
}
