/*
 * Shows a list of JSON message objects as rows of item_messagelist, each with a topic title,
 * formatted creation time, sender icon and screen name. getView reuses or inflates a row and
 * caches its views in a ViewHolder, then bindData fills it from the object at that position.
 * Tapping the icon pushes a ShowProfileFragment onto the hosting activity's back stack, so the
 * context must be a ChildFragmentActivity. Separate methods queue profile and subtopic requests
 * through MyHandler, and others parse returned JSON and write it to local tables through DBHelper.
 */
package com.example.push_adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Profile;
import com.example.mmode.SubTopic;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListAdapter extends BaseAdapter implements InterfaceHandler {
	int[] bgs = new int[] { R.drawable.shape_border1, R.drawable.shape_border2,
			R.drawable.shape_border3, R.drawable.shape_border4,
			R.drawable.shape_border5 };
	DBHelper dbHelper;
	HashMap<String, String> Sid_title_map = new HashMap<String, String>();
	int[] imgs = { R.drawable.default1, R.drawable.icon2, R.drawable.icon3,
			R.drawable.icon4, R.drawable.icon5 };
	// Icon tap opens the profile stored in the tag; content tap plays the voice URL in the tag
	View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgView_dialog:
				toUserProfile(v.getTag().toString());
				break;
			case R.id.tv_content_dialog:
				Utils.playVoice(v.getTag().toString());
				break;
			default:
				break;
			}
		}
	};
	private Context context;
	private List<JsonObject> list;
	private LayoutInflater inflater;
	PushMessageHandler pushMessageHandler;
	DisplayImageOptions options;
	private int type;

	/**
	 * The list reference is kept rather than copied, so deleteMessage changes the caller's list.
	 * Images fall back to defaulticon while loading, for an empty URI and on failure, and RGB_565
	 * uses two bytes per pixel instead of four.
	 */
	public MessageListAdapter(Context context, List<JsonObject> list, int type) {
		this.context = context;
		this.list = list;
		this.type = type;
		this.inflater = LayoutInflater.from(context);
		pushMessageHandler = PushMessageHandler.getInstance(context);
		dbHelper = new DBHelper(context);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end returns null instead of throwing; for example, size 3 and
		// position 3 gives null. A negative position still reaches list.get.
		return list.size() <= position ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void updateAdapter() {
		notifyDataSetChanged();
	}

	public void deleteMessage(int position) {
		// An out-of-range position is ignored without error or redraw.
		if (list.size() > position) {
			list.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder = null;
		// A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
		// inflated.
		if (view == null||view.getTag()==null) {
			holder = new ViewHolder();
			// With a null parent, the root's layout attributes from the XML are not applied.
			view = inflater.inflate(R.layout.item_messagelist, null);
			holder.layout_holder = view.findViewById(R.id.layout_holder);
			holder.imgView_icon = (ImageView) view
					.findViewById(R.id.imgView_dialog);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_datetime = (TextView) view.findViewById(R.id.tv_datetime);
			holder.tv_unread = (TextView) view.findViewById(R.id.tv_unread);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		bindData(holder, position);
		return view;
	}

	protected void bindData(ViewHolder holder, final int pos) {
		// Each key read here and in the click handler must be present, because JsonObject.get
		// returns null for a missing key and the getAs call would then throw.
		final JsonObject object = list.get(pos);
		 holder.tv_title.setText(object.get("huati").getAsString()+"");
		 // createtime is read as a long and passed to Utils.getDateTime as its decimal string.
		 holder.tv_datetime.setText(Utils.getDateTime(object.get("createtime").getAsLong()+""));
		 ((ChildFragmentActivity) context).loadImage(object.get("icon_url").getAsString(), holder.imgView_icon);
		 holder.tv_name.setText(object.get("screen_name").getAsString());
		 // A new listener is set on every bind, so a recycled row opens the profile of its current
		 // object and not an earlier one.
		 holder.imgView_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ShowProfileFragment showProfileFragment=new ShowProfileFragment();
				Bundle bundle=new Bundle();
				bundle.putString("mid", object.get("mid").getAsString());
				bundle.putString("screen_name", object.get("screen_name").getAsString());
				showProfileFragment.setArguments(bundle);
				((ChildFragmentActivity)context).addFragmentBackstack(showProfileFragment, "showprofilefragment");
			}
		});
	}

	/**
	 * Parses a serialized profile string and starts ChildFragmentActivity with the fragment class
	 * name, mid and screen name as extras.
	 */
	protected void toUserProfile(String value) {
		Profile profile = JsonUtils.string2Profile(value);
		Intent intent = new Intent(context, ChildFragmentActivity.class);
		intent.putExtra("mid", profile.getMid());
		intent.putExtra("classname", ShowProfileFragment.class.getName());
		intent.putExtra("screen_name", profile.getScreen_name());
		context.startActivity(intent);

	}

	protected void addProfileTask(String tag, String key) {
		// A null tag queues nothing. The request key is "getzl," followed by key, and the adapter
		// passes itself to the Task.
		if(tag!=null){
			Task task = new Task(this, Urls.getProfileByUserid(tag),
					"getzl," +key, Task.TYPE_GET_STRING_NOCACHE, null);
			MyHandler.putTask(task);
		}
		
	}
	protected void addTopicTask(String key){
		Task task=new Task(this, Urls.getSubtopicByid(key),
				"sub," +key, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}

	/**
	 * An unparseable result yields a null profile and is ignored; otherwise the raw JSON is stored
	 * under the profile's mid.
	 */
	protected void handleProfile(String result) {
		Profile profile = JsonUtils.string2Profile(result);
		if (profile != null) {
			dbHelper.replaceProfiles(profile.getMid(), result, "1",
					profile.getLast_update(), profile.getUser_tag());

		}
	}
	protected void handleTopiccontent(String result){
		SubTopic subTopic=JsonUtils.string2Subtopic(result);
		if(subTopic!=null){
			// Builds a single row whose key is the subtopic id, whose value is the raw JSON and
			// whose topicid is the parent id.
			ContentValues values=new ContentValues();
			values.put("key_t", subTopic.getId());
			values.put("value_t", result);
			values.put("topicid", subTopic.getPid());
			List<ContentValues> contentValues=new ArrayList<ContentValues>();
			contentValues.add(values);
			DBHelper dbHelper=new DBHelper(context);
			// "replace into" overwrites any existing row that has the same unique key.
			dbHelper.replaceListKVInto(contentValues, "replace into subtopic (key_t,value_t,topicid) values (?,?,?)", "topicid");
		}
	}

	private class ViewHolder {
		View layout_holder;
		ImageView imgView_icon;
		TextView tv_name;
		TextView tv_title;
		TextView tv_datetime;
		TextView tv_unread;
	}

	@Override
	public void handMsg(Object... object) {
		object[1].toString();
	}

}
