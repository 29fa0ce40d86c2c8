/*
 * Fetches a match record by mid through the shared task queue and, when the JSON reply comes back
 * through handMsg, reads the title, sid and the profile's icon and screen name into a Bundle.
 */
package com.example.handler;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.example.mmode.Task;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.PpPage;
import com.main.utils.Urls;

public class MatchHelper implements InterfaceHandler, View.OnClickListener {

	Context context;

	public MatchHelper(Context context) {
		super();
		this.context = context;
	}

	public void getMatchTaskByMid(String mid) {
		// Task type 0 makes MyAsyncTask issue a plain GET. The "getmatch" tag comes back as the
		// second handMsg argument, and no dialog is passed, so none is dismissed.
		Task task = new Task(this, Urls.getMatch(mid), "getmatch", 0, null);
		MyHandler.putTask(task);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void handMsg(Object... objs) {
		// Only the first argument, the response body, is read.
		handleMatch(objs[0].toString());
	}

	void handleMatch(String result) {
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(result);
		// Replies that are not JSON objects, such as an array or a bare string, are ignored.
		if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			// Only "profile" is tested for, so title, sid and the profile's icon_url and
			// screenname must all be present, or the reads below throw.
			if (object.has("profile")) {
				String title = object.get("title").getAsString();
				String sid = object.get("sid").getAsString();
				String icon = object.get("profile").getAsJsonObject()
						.get("icon_url").getAsString();
				String scrname = object.get("profile").getAsJsonObject()
						.get("screenname").getAsString();
				Bundle bundle = new Bundle();
				bundle.putString("title", title);
				bundle.putString("icon", icon);
				bundle.putString("screenname", scrname);
				bundle.putString("sid", sid);
				bundle.putString("class", PpPage.class.getName());
			}
		}
	}

}
