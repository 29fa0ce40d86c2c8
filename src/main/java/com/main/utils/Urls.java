/*
 * Builds request URLs for one HTTP interface as plain strings, without making any request. Nearly
 * every method appends a fixed "m=...&a=..." action pair, plus any arguments as query parameters,
 * to the shared baseurl prefix. A few methods instead return absolute addresses on the same host.
 * No state besides baseurl is kept, so the methods may be called in any order. Arguments are
 * concatenated verbatim except in getResearchURL, so callers pass values that are already valid
 * inside a query string.
 */
package com.main.utils;

import java.net.URLEncoder;

public class Urls {

	public static String baseurl = System.getProperty("app.baseurl", "http://app.example/interface?version=5&platform=3&");
	
	
	public static String postMessageURL(){
		return baseurl+"m=msg&a=postmsg";
	}
	
	
	/**
	 * Returns the shared prefix itself, with no action pair appended.
	 */
	public static String getShareOutUrl(String base){
	
		return baseurl;
	}
	
	public static String getMessageURL(){
		return baseurl + "m=msg&a=getmsg";
	}
	
	public static String getTopiclistURL(){
		return baseurl + "m=topic&a=gettopiclist";
	}
	
	/**
	 * The pageSize argument is written as the page parameter and lastID as lastid; with subtopicid
	 * "7", pageSize "2" and lastID "0", the tail is "&pid=7&page=2&lastid=0".
	 */
	public static String getSubTopicURL(String subtopicid,String pageSize,String lastID){
		return baseurl + "m=topic&a=getsubtopic&pid="+subtopicid+"&page="+pageSize+"&lastid="+lastID;
	}
	
	public static String getTopicExpandURL(){
		return baseurl + "m=topic&a=gettopicexpand";
	}
	
	public static String getTranslationURL(){
		return baseurl + "m=tools&a=gettranslation";
	}
	
	public static String getDictionaryURL(){
		return baseurl + "m=tools&a=getdictionary";
	}
	
	public static String getSpeakURL(){
		return baseurl + "m=tools&a=getspeak";
	}
	
	public static String postProfileURL(){
		return baseurl + "m=profile&a=postprofile";
	}
	
	/**
	 * The four values are appended in argument order as page, mid, topicid and updatetime, each as
	 * given, so an empty string still produces a parameter with no value.
	 */
	public static String getQuanzis(String page,String mid,String topicid,String updatetime){
		return baseurl + "m=profile&a=getquanzi&page="+page+"&mid="+mid+"&topicid="+topicid+"&updatetime="+updatetime;
	}
	
	public static String getProfileURl(){
		return baseurl + "m=profile&a=getprofile";
	}
	
	public static String getProfileByUserid(String userid){
		return baseurl + "m=profile&a=getprofile&user_id="+userid;
	}
	
	public static String postUserURL(){
		return baseurl + "m=profile&a=postuser";
	}
	
	public static String postDeviceinfoURL(){
		return baseurl +"m=other&a=registerdevice";
	}
	
	public static String getUserURL(){
		return baseurl +"m=profile&a=getusers";
	}
	
	public static String postRegister(){
		return baseurl + "m=profile&a=postregister";
	}
	
	public static String postImage(String mid){
		return baseurl + "m=profile&a=postimage&mid="+mid;
	}
	
	public static String postUploadImage(){
		return baseurl + "m=other&a=uploadimage";
	}
	
	/**
	 * Note the renaming: lastid is sent under the name id, and minid under miniid.
	 */
	public static String getDiggsURL(String page,String lastid,String minid){
		return baseurl + "m=other&a=getdigg&page="+page+"&id="+lastid+"&miniid="+minid;
	}

	public static String getDiggExpandURL(String diggid){
		return baseurl + "m=other&a=getdiggexpand&id="+diggid;
	}
	
	public static String postLogin(){
		return baseurl +"m=profile&a=postlogin";
	}
	
	public static String getWordsByTopic(String topic,String pageSize){
		return baseurl + "m=word&a=getword&topic="+topic+"&page="+pageSize;
	}
	
	/**
	 * This and getPrivacy return fixed absolute addresses not built from baseurl, so overriding
	 * app.baseurl does not change them.
	 */
	public static String getAboutus(){
		return "http://app.example";
	}
	
	public static String getPrivacy(){
		return "http://app.example/privacy.html";
	}
	
	public static String postAdvertise(){
		return baseurl + "m=other&a=postadvise";
	}
	
	public static String postLike(){
		return baseurl +"m=topic&a=postlikes";
	}
	
	public static String postQuestion(){
		return baseurl +"m=question&a=postquestion";
	}

	public static String postAnswer(){
		return baseurl +"m=question&a=postanswer";
	}
	
	public static String getQuestions(String pageSize,String topicid){
		return baseurl + "m=question&a=getquestion&page="+pageSize+"&topicid="+topicid;
	}

	public static String getQuestionDetail(String id,String userid){
		return baseurl + "m=question&a=getquestionbyid&qid="+id;
	}
	
	public static String getMessageById(String msgid){
		return baseurl + "m=msg&a=getmsgbyid&msgid="+msgid;
	}
	
	public static String getMessageByUserid(String userid){
		return baseurl + "m=msg&a=getmsgbyuserid&userid="+userid;
	}
	
	public static String getTopicContentBySid(String sid){
		return baseurl + "m=topic&a=gettopiccontent&sid="+sid;
	}
	
	public static String getSubtopicByid(String id){
		return baseurl + "m=topic&a=getsubtopicbyid&id="+id;
	}
	
	/**
	 * This is the only method that encodes its argument. URLEncoder.encode turns a space into "+"
	 * and reserved characters into percent escapes, so key "a b&c" becomes "a+b%26c".
	 */
	public static String getResearchURL(String key){
		return baseurl + "m=other&a=q&key="+ URLEncoder.encode(key);
	}
	
	public static String getWeiboPostURL(){
		return baseurl + "m=profile&a=weibopost";
	}
	
	public static String getSpecialVoa(){
		return baseurl + "m=other&a=getspecialvoa";
	}
	
	/**
	 * Unlike getResearchURL, key is appended without encoding, so text containing spaces or "&"
	 * must be encoded by the caller first.
	 */
	public static String getTranslate(String key){
		return baseurl + "m=other&a=translate&text=" + key;
	}
	
	/**
	 * The int is appended in decimal form; versionCode 12 gives "&versioncode=12".
	 */
	public static String getLoading(int versionCode){
		return baseurl + "m=profile&a=getloading&versioncode="+versionCode;
	}
	
	/**
	 * Parameters are emitted as versioncode, mid, topicid, which is not the argument order (mid,
	 * topicid, versionCode).
	 */
	public static String getNewLoading(String mid,String topicid,String versionCode){
		return baseurl + "m=profile&a=gethomepage&versioncode="+ versionCode+"&mid="+mid+"&topicid="+topicid;
	}
	
	public static String postShareInfo(){
		return baseurl + "m=other&a=postshareinfo";
	}
	
	public static String postFollows(){
		return baseurl + "m=profile&a=postfollows";
	}
	
	public static String postPush(){
		return baseurl + "m=profile&a=postpush";
	}
	
	public static String getCheckVersion(){
		return baseurl + "m=question&a=checkversion";
	}
	
	public static String postFines(){
		return baseurl + "m=profile&a=givefines";
	}
	
	public static String getRandomUsers(String topicid,String mid){
		return baseurl + "m=profile&a=getrandom&topicid="+topicid+"&mid="+mid;
	}

	/**
	 * This share link is absolute and independent of baseurl; type and id are appended verbatim.
	 */
	public static String getShareoutUrl(String type, String id) {
		return "http://app.example/control/snsarticle.jsp?type="+ type + "&id=" + id;
	}

	public static String getSearchList(String keyword) {
		return baseurl + "m=profile&a=search&keyword="+keyword;
	}
	
	public static String getMatch(String tpcid) {
		return baseurl + "m=profile&a=getmatch&topicid="+tpcid;
	}

	public static String postXingzuo() {
		return baseurl + "m=profile&a=updatexingzuo";
	}
	
	/**
	 * The page is fixed at 1, so this builds a request for the first page of samples only.
	 */
	public static String getSampleVoice(String sid){
		return baseurl + "m=topic&a=getsample&sid="+ sid + "&page=1";
	}
	
	/**
	 * The int length is appended in decimal as len, after sid and mid.
	 */
	public static String postSampleVoice(String sid,String mid,int length){
		return baseurl + "m=topic&a=postsamplevoice&sid="+ sid + "&mid="+ mid+ "&len="+ length;
	}

	/**
	 * topicid precedes mid in the query, although the arguments are declared as (mid, topicid).
	 */
	public static String getWelcomeUsers(String mid, String topicid) {
		return baseurl + "m=profile&a=getwelcomeusers&topicid="+ topicid+ "&mid=" + mid;
	}

	public static String getProfileByMid(String mid, String guestmid) {
		return baseurl + "m=profile&a=getprofilebymid&mid="
				+ mid + "&guestmid=" + guestmid;
	}

	public static String postCreateQuanzi() {
		return baseurl + "m=quanzi&a=createquanzi";
	}

	public static String postAddUserInQuanzi() {
		return baseurl + "m=quanzi&a=adduser";
	}

	public static String postRemoveUserInQuanzi() {
		return baseurl + "m=quanzi&a=removeuser";
	}
	
	public static String postDeleteQuanzi() {
		return baseurl + "m=quanzi&a=deletequanzi";
	}
	
	public static String postDeletePost() {
		return baseurl + "m=quanzi&a=deletepost";
	}
	
	/**
	 * The query order is type, topicid, page, mid, while the arguments run type, page, topicid,
	 * mid. Because page and topicid are both Strings, swapping them at a call site compiles but
	 * sends the wrong values.
	 */
	public static String getQuanziList(String type, String page,String topicid,String mid) {
		return baseurl + "m=quanzi&a=getquanzi&type="+type+"&topicid="+topicid+"&page="+page+"&mid="+mid;
	}

	public static String getMyQuanziList(String mid, String page) {
		return baseurl + "m=quanzi&a=getmyquanzi&mid="+mid+"&page="+page;
	}

	public static String getQuanziDetail(String quanzi_id, String mid) {
		return baseurl + "m=quanzi&a=getquanzidetail&id="+quanzi_id+"&mid="+mid;
	}
	
	public static String postComments() {
		return baseurl + "m=quanzi&a=addcommentswithpush";
	}

	public static String postNewPost() {
		return baseurl + "m=quanzi&a=addpost";
	}

	public static String postRemovePost() {
		return baseurl + "m=quanzi&a=removepost";
	}
	
	public static String getPostList(String quanid, String page) {
		return baseurl + "m=quanzi&a=getpostlist&quanid="+quanid+"&page="+page;
	}

	public static String getComments(String postid, String page,String mid) {
		return baseurl + "m=quanzi&a=getcomments&postid="+postid+"&page="+page+"&mid="+mid;
	}

	
	public static String getPostDetail(String postid, String mid) {
		return baseurl + "m=quanzi&a=getpostdetail&postid="+postid+"&mid="+mid;
	}

	public static String getQuanziUsers(String quanid, String page) {
		return baseurl + "m=quanzi&a=getquanziusers&quanid="+quanid+"&page="+page;
	}
	
	/**
	 * The int pagesize is sent under the name page, in decimal form.
	 */
	public static String getHelianList(String mid,String topicid,int pagesize) {
		return baseurl + "m=msg&a=gethelianlist&mid="+mid+"&topicid="+topicid+"&page="+pagesize;
	}
	
	public static String postJubao() {
		return baseurl+"m=other&a=jubao";
	}
	
	public static String getGuanzhu(String mid,String page) {
		return baseurl + "m=profile&a=getguanzhu&mid="+mid+"&page="+page;
	}

	public static String getFensi(String mid,String page) {
		return baseurl + "m=profile&a=getfensi&mid="+mid+"&page="+page;
	}

	public static String postShoucangPosts() {
		return baseurl + "m=quanzi&a=shoucangtiezi";
	}

	public static String getWode(String mid) {
		return baseurl + "m=profile&a=getwode&mid="+mid;
	}

	public static String getShoucangList(String mid,String page) {
		return baseurl + "m=quanzi&a=getshoucangtiezi&mid="+mid+"&page="+page;
	}

	public static String getWodeTiezi(String mid, String page) {
		return baseurl + "m=quanzi&a=wodetiezi&mid="+mid+"&page="+page;
	}
	
	public static String getPushMsg(String mid, String page) {
		return baseurl + "m=other&a=getpushmsgs&page="+page+"&mid="+mid;
	}

	public static String getPushMsgById(String id) {
		return baseurl + "m=other&a=getpushmsgbyid&id="+id;
	}

	public static String postAwesome() {
		return baseurl + "m=quanzi&a=postawesome";
	}
	
	/**
	 * mid is placed before q, and q is appended as given, with no encoding.
	 */
	public static String getQuanziSearch(String q,String mid) {
		return baseurl + "m=quanzi&a=search&mid="+mid+"&q="+q;
	}

	public static String getFaxian(String mid,String page,String topicid) {
		return baseurl + "m=quanzi&a=faxian&mid="+mid+"&page="+page+"&topicid="+topicid;
	}

	public static String getPushmessageCount(String mid) {
		return baseurl + "m=other&a=getpushmsgcount&mid="+mid;
	}

	public static String postModifyQuanzi() {
		return baseurl + "m=quanzi&a=modifyquanzi";
	}

	public static String postPushMsgUpdate() {
		return baseurl + "m=other&a=updatepushmsg";
	}

	public static String postPointIds() {
		return baseurl + "m=other&a=postpointlist";
	}

	/**
	 * The three strings are appended in the order mid, page, rows, each verbatim.
	 */
	public static String getPointList(String mid,String page,String rows) {
		return baseurl + "m=other&a=getpointlist&mid="+mid+"&page="+page+"&rows="+rows;
	}

	public static String getTotalPoint(String mid) {
		return baseurl + "m=other&a=gettotalpoint&mid="+mid;
	}

	public static String postYouyong() {
		return baseurl + "m=quanzi&a=youyongtiezi";
	}

	public static String postAddOnlineUser() {
		return baseurl + "m=practice&a=addonlineuser";
	}
	
	public static String getOnlineUser(String mid) {
		return baseurl + "m=practice&a=getonlineuser&mid="+mid;
	}

	public static String getSenseList(String mid,String topicid) {
		return baseurl + "m=course&a=getsenselist&mid="+mid+"&topicid="+topicid;
	}

	public static String getCourseList(String mid,String senseid) {
		return baseurl + "m=course&a=getcourselist&mid="+mid+"&sense_id="+senseid;
	}

	public static String getDialogueList(String mid,String courseid) {
		return baseurl + "m=course&a=getdialoguelist&mid="+mid+"&course_id="+courseid;
	}


	public static String getCourseDialogue(String id) {
		return baseurl + "m=course&a=getcoursedialogue&id="+id;
	}
	
	public static String postVoiceMessage(){
		return baseurl + "m=other&a=postvoice";
	}

	/**
	 * The int status is written in decimal ahead of mid; tagStatus(1, "5") ends with
	 * "&status=1&mid=5".
	 */
	public static String tagStatus(int status, String mid) {
		return baseurl + "m=practice&a=tagstatus&status="+status+"&mid="+mid;
	}


}
