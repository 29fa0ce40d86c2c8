/*
 * Requests a match for a member id through a queued GET task and parses the response on callback.
 * Only an object with a "profile" member is read, taking title, sid, the profile's icon_url and
 * screenname into a Bundle together with the PpPage class name.
 */
package com.solbefen.handler;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.example.mmode.Task;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.PpPage;
import com.main.utils.Urls;

public class MatchHelper implements InterfaceHandler,View.OnClickListener  {
	Context context;
	public MatchHelper(Context context) {
		this.context= context;
	}
	public void getMatchTaskByMid(String mid){
		String url= Urls.getMatch(mid);
		// This object receives the result in handMsg, where the first argument holds the response
		// body.
		Task task = new Task(this, url, "getmatch", Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void handMsg(Object... objs) {
		handleMatch(objs[0].toString());
	}
	void handleMatch(String match) {
		JsonElement element = new JsonParser().parse(match);
		// Malformed JSON makes parse throw. Inside such an object, a missing title, sid, icon_url
		// or screenname key makes get() return null and the chained call throw.
		if (element.isJsonObject() && element.getAsJsonObject().has("profile")) {
			JsonObject jsonObject = element.getAsJsonObject();
			String title = jsonObject.get("title").getAsString();
			String id = jsonObject.get("sid").getAsString();
			String icon = jsonObject.get("profile").getAsJsonObject()
					.get("icon_url").getAsString();
			String screenname = jsonObject.get("profile").getAsJsonObject()
					.get("screenname").getAsString();
			
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("icon", icon);
			bundle.putString("screenname", screenname);
			bundle.putString("sid", id);
			
			bundle.putString("class", PpPage.class.getName());
		}
	}

}
