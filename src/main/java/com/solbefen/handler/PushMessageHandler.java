/*
 * Keeps the conversation list shown for push messages and its unread count, backed by a cached
 * JSON string and the message database. One instance is shared through getInstance; its
 * constructor loads the list from the cache key "pushmessagelist". While parsing,
 * parseString2PushMessages recounts the unread items. The SQL queries build recent-conversation
 * rows straight from the message and profile tables. The in-memory list is patched by the update
 * methods and by handMsg, which takes the results of the tasks queued by addTaskZL and
 * addGetSubStringTask. Afterwards handMsg calls the one registered profileUpdateListener.
 */
package com.solbefen.handler;

import android.content.ContentValues;
import android.content.Context;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.PushItem;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageHandler implements InterfaceHandler{
	private static final String	PUSH_KEY				= "pushmessagelist";
	private List<PushItem> pushMessages = new ArrayList<PushItem>();
	private int unread = 0;
	private static CacheManager cacheManager;
	private Context context;
	private static PushMessageHandler instance;
	public static PushMessageHandler getInstance(Context context) {
		// The instance is rebuilt whenever either static is null; once both are set, later calls
		// return the same object and ignore their context.
		if (cacheManager == null || instance == null){
			synchronized(PushMessageHandler.class){
				instance = new PushMessageHandler(context);
			}
		}

		return instance;
	}
	private PushMessageHandler( Context _context) {
		this.context = _context;
		cacheManager =  CacheManager.getInstance(_context);
		
		// Loading the list also resets unread and recounts it from this cached data.
		pushMessages = parseString2PushMessages(cacheManager.getStringCache(PUSH_KEY));
		dbHelper = new DBHelper(context);
	}
	
	DBHelper dbHelper ;
	public void init(){
		
	}
	public List<HashMap<String, String>> getRecentMsg(){
		
		Msg msg = new Msg();
		String tablenamemsg  = msg.getClass().getName().replace(".", "_");
		
		// The table name is the Msg class name with dots turned into underscores. Grouping by
		// sessionid with max(m.id), newest first, gives one row per conversation. The join picks
		// the other party's profile: the sender when frommid differs from the bound own mid,
		// otherwise the recipient.
		String sql = "select m.sessionid,m.tow,m.fromw,m.frommid,m.tomid,m.duration,max(m.id) as id,m.status,m.createtime,m.topicid,p.key_t,p.value_t from  "+tablenamemsg +" m  left join profile p on (case when frommid != ? then m.frommid = p.key_t else m.tomid = p.key_t end) group by m.sessionid order by id desc"; 
		return dbHelper.rawQueryList(sql,new String[]{InitHelper.getInstance(context).getMid()});
	}
	public List<HashMap<String, String>> getRecentMsgByMid(String mid){
		Msg msg = new Msg();
		String tablenamemsg  = msg.getClass().getName().replace(".", "_");
		
		// Same query limited to conversations the given mid sent or received; the bind order is
		// own mid, then mid twice.
		String sql = "select m.sessionid,m.tow,m.fromw,m.frommid,m.tomid,m.duration,max(m.id) as id,m.status,m.createtime,m.topicid,p.key_t,p.value_t from  "+tablenamemsg +" m  left join profile p on (case when frommid != ? then m.frommid = p.key_t else m.tomid = p.key_t end) where m.tomid = ? or m.frommid=? group by m.sessionid order by id desc"; 
		return dbHelper.rawQueryList(sql,new String[]{InitHelper.getInstance().getMid(),mid,mid});
	}

	public void addNewMessage(PushItem _pushitem,boolean isAutoLoad) {
		
	}

	void addTaskZL(String mid, String sessionid){
		if(!mid.equals("")){
			Task task = new Task(this, Urls.getProfileByUserid(mid), "getzl,"+sessionid, Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}
	}

	public void removeMessage(int i) {
		// Removes only when i is below the list size, e.g. size 3 and i 3 gives 0 and nothing is
		// removed.
		if( i - pushMessages.size() < 0 ){
			pushMessages.remove( i );
		}
	}
	
	public boolean removeMessage( String sessionid ){
		Msg msg = new Msg();
		String tablenamemsg  = msg.getClass().getName().replace(".", "_");
		
		String sql ="delete from "+tablenamemsg+" where sessionid = ?";
		return dbHelper.executeStringArgs(sql, new String[]{sessionid});
		
	}
	
	public void updateMessageList( PushItem message ){
		int index = pushMessages.indexOf(message);
		if(index != -1){
			pushMessages.set(index, message);
		}
	}
	
	public void updateMessageTowById( String sessionid, String tow,String icon,String screenname ){

		for( int i = 0 ; i < pushMessages.size() ; i ++ ){
			PushItem msg = pushMessages.get(i);
			if(msg.getSessionid().equals(sessionid)){
				msg.setUserid( tow );
				msg.setIcon(icon);
				msg.setScreenname(screenname);
				pushMessages.set(i, msg);
			}
		}
	}
	
	public void updateMessageStatusById( String sessionid,int status){
		
		for( int i = 0 ; i < pushMessages.size() ; i ++ ){
			PushItem msg = pushMessages.get(i);
			if(msg.getSessionid().equals(sessionid)){
				// A matching item that was unread lowers the counter once, never below zero,
				// before its status is overwritten.
				if(msg.getStatus() == 1){
					if(unread > 0){
						unread --;
					}
				}
				msg.setStatus( status );
				pushMessages.set(i, msg);
			}
		}
		
	}

	public List<PushItem> getPushMessages() {
		return pushMessages;
	}
	private List<PushItem> parseString2PushMessages(String string){
		// Any JSON or field error stops parsing. The items read before it are still returned and
		// counted, so an unparseable string yields an empty list and zero unread.
		unread = 0;
		List<PushItem> list = new ArrayList<PushItem>();
		try {  
            JSONArray array = new JSONArray(string);  

            for (int i = 0; i < array.length(); i++) {  
                JSONObject object = array.getJSONObject(i);

                PushItem item = new PushItem(object.getString("icon"), object.getString("updatetime"), object.getString("sessionid"), object.getString("screenname"), object.getString("substring"), object.getString("subid"), object.getString("userid"), object.getString("tomid"));

                item.setDuration(object.getInt("duration"));
                item.setStatus(object.getInt("status"));
                if(item.getStatus() == 1){
                	unread ++;
                }
                list.add(item);
            }  
        } catch (Exception e) {  
        }  
		return list;
	}  
	public int getUnread(){
		return unread;
	}
	private int getUnreadCount(){
		int i = 0 ; 
		for( PushItem msg : pushMessages){
			if(msg.getStatus() == 1){
				i ++ ;
			}
		}
		return i;
	}
	void addGetSubStringTask(String id){
		Task task = new Task(this, Urls.getSubtopicByid( id ), "sub,"+id,Task.TYPE_GET_STRING_NOCACHE,null);
		MyHandler.putTask(task);
	}
	
	@Override
	public void handMsg(Object... msg) {
		// msg[0] is the response body and msg[1] the task tag. The tags "sub,<id>" and
		// "getzl,<sessionid>" come from addGetSubStringTask and addTaskZL. The listener is called
		// after any tag, including an unknown one.
		String result = msg[0].toString();
		String type = msg[1].toString();
		if(type.startsWith("sub")){
			handleSubStringTask(result,type.split(",")[1]);
			
		}else if(type.startsWith("getzl")){
			handleZL(result,type.split(",")[1]);
		}
		if(listener != null){
			listener.update();
		}
	}
	void handleZL( String result , String id ){
		JsonElement element = new JsonParser().parse(result);
		if(element.isJsonNull()){
			return ;
		}
		if(element.isJsonObject()){
			JsonObject object = element.getAsJsonObject();
			// Only a profile carrying "mid" is applied. Its icon and screen name go into every
			// list item of that session, and the profile row for each such item's tomid gets type
			// "1". The whole response is then saved as a profile.
			if(object.has("mid")){
				for(int i = 0 ; i < pushMessages.size();i++){
					if( pushMessages.get(i).getSessionid().equals(id)){
						PushItem item = pushMessages.get(i);
						String iurl = object.get("icon_url").getAsString();
						String screen = object.get("screen_name").getAsString();
						
						item.setIcon(iurl);
						item.setScreenname(screen);
						
						pushMessages.set(i, item);
						
						ContentValues cv = new ContentValues();
						cv.put("type", "1");
						dbHelper.update("profile", cv, "key_t = ?", new String[]{item.getTomid()});
					}
				}
				
				Profile profile =JsonUtils.string2Profile( result );
				dbHelper.replaceProfiles(profile.getMid(), result, "1", profile.getLast_update(),profile.getUser_tag());
				
			}
		}
	}
	void handleSubStringTask(String result, String id){
		// An empty result is ignored; otherwise only the first item whose sub id matches gets the
		// title.
		if(result.length() > 0){
			JsonElement element = new JsonParser().parse(result);
			if(element.isJsonObject()){
				JsonObject object = element.getAsJsonObject();
				String subString = object.get("title").getAsString();
				
				for( int i = 0; i < pushMessages.size() ; i++ ){
					PushItem item = pushMessages.get(i);
					if(item.getSubid().equals(id)){
						item.setSubstring(subString);
						pushMessages.set(i, item);
						break;
					}
				}
			}
		}
	}
	
	public interface profileUpdateListener{
		public void update();
	}
	
	profileUpdateListener listener;
	public void setProfileUpdateListener(profileUpdateListener _lisListener){
		this.listener = _lisListener;
	}
	
}
