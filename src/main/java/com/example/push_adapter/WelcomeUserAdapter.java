/*
 * Backs a list of user profiles shown as round avatar images, and starts follow and push requests
 * for those users. Clicks either open another screen or queue a POST task on MyHandler. handMsg
 * gets each result with an MD5 of its URL and uses that to choose the follow or push handler. The
 * followed and pushed ids are kept as "-"-joined strings: they are read from preferences in the
 * constructor and written back after each successful toggle. currentMid ties a request to its
 * result: it is set when a task is queued and cleared by either result handler.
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

import com.example.mmode.HttpResultSet;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.sql.DBHelper;
import com.telvafen.main.MyZoneActivity;
import com.telvafen.main.R;
import com.telvafen.main.SubtopicListActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

public class WelcomeUserAdapter extends BaseAdapter implements
		MessageHandler.SenderCallback, View.OnClickListener, InterfaceHandler {

	private Context context;
	private List<Profile> mList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	InitHelper initHelper;

	boolean isFollows = false;
	String guanzhuidString = "";
	String jiayouString = "";
	String currentMid = "";

	String[] status = null;
	private static final String GZ_STRING = "gzstring";
	private static final String JIAYOU_STRING = "jiayou";

	public WelcomeUserAdapter(Context context, List<Profile> _list) {
		this.context = context;
		mList = _list;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		initHelper = InitHelper.getInstance(context);
		guanzhuidString = initHelper.getSpf(GZ_STRING);
		jiayouString = initHelper.getSpf(JIAYOU_STRING);
		status = initHelper.getStudyStautsStrins();
		// Every avatar shows the default round icon while loading, for an empty URL and on
		// failure. The 360dp radius, converted to pixels, fully rounds the bitmap. RGB_565 uses 2
		// bytes per pixel instead of 4 but drops transparency.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(new Utils(context).dip2px(360.0F)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void switchFollow(boolean isfollow) {
		this.isFollows = isfollow;
	}

	public boolean getIsFollow() {
		return isFollows;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled row brings its Holder in the tag. Only the avatar view is looked up, because
		// dataBind sets nothing else.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_welcomeusers, null);
			holder.img_head = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		dataBind(holder, position);
		return convertView;

	}

	void dataBind(Holder holder, int position) {
		Profile mProfile = mList.get(position);
		imageLoader.displayImage(mProfile.getIcon_url(), holder.img_head,
				options);
	}

	@Override
	public void send(Msg msg) {

	}

	void addFollowTask(String mid) {
		currentMid = mid;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("owner_mid", mid);
		// follow_mid is the MID stored in InitHelper, and owner_mid is the clicked user.
		params.put("follow_mid",
				InitHelper.getInstance(context).get(InitHelper.MID));
		// Sends 0 when mid already appears in guanzhuidString and 1 otherwise; handleFollowResult
		// applies the same containsId test to toggle the list.
		params.put("status", Utils.containsId(guanzhuidString, mid) ? 0 : 1);
		Task task = new Task(this, Urls.postFollows(), params,
				Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance().getDialog(
						context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}

	void addPushTask(String mid) {
		currentMid = mid;
		// The target mid is sent, and kept in currentMid for handlePushResult.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", mid);
		Task task = new Task(this, Urls.postPush(), params,
				Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance().getDialog(
						context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}

	/**
	 * Opens SubtopicListActivity for the chosen user, adding the topic id and title currently
	 * stored in InitHelper as "pid" and "topic".
	 */
	void toPrct(String guest_id, String screenname, String usericon,
			String tomid) {
		Intent intent = new Intent(context, SubtopicListActivity.class);
		intent.putExtra("userid", guest_id);
		intent.putExtra("screenname", screenname);
		intent.putExtra("usericon", usericon);
		intent.putExtra("tomid", tomid);
		intent.putExtra("pid",
				InitHelper.getInstance(context).get(InitHelper.TOPICID));
		intent.putExtra("topic", InitHelper.getInstance(context).get(InitHelper.TOPICTITLE));
		context.startActivity(intent);
	}

	/**
	 * The Profile is put into a Bundle under "profile" and sent as the "bundle" extra, with the
	 * screen name as the title.
	 */
	void toDetails(int position) {
		Profile profile = mList.get(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("profile", profile);
		Intent intent = new Intent(context, MyZoneActivity.class);
		intent.putExtra("title", profile.getScreen_name());
		intent.putExtra("bundle", bundle);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		// Each clickable view's tag holds a different kind of value: a Profile for
		// layout_practice, a mid for layout_jy and layout_gz, and a list position as text for
		// img_head_quanzi. A non-numeric position tag makes parseInt throw NumberFormatException.
		switch (view.getId()) {
		case R.id.layout_practice:
			Profile profile = (Profile) view.getTag();
			toPrct(profile.getUser_id(), profile.getScreen_name(),
					profile.getIcon_url(), profile.getMid());

			break;
		case R.id.layout_jy:
			addPushTask(view.getTag().toString());
			break;
		case R.id.layout_gz:
			addFollowTask(view.getTag().toString());
			break;
		case R.id.img_head_quanzi:
			int position = Integer.parseInt(view.getTag().toString());
			toDetails(position);
			break;
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// objs[0] is the result text that both handlers parse. Any URL hash other than the follow
		// URL's is treated as a push result.
		String result = objs[0].toString();
		objs[1].toString();
		String mdUrl = objs[2].toString();
		if (mdUrl.equals(MD5Util.getMD5String(Urls.postFollows()))) {
			handleFollowResult(result);
		} else {
			handlePushResult(result);
		}
	}

	/**
	 * State changes only for a parsed result with code "200". Example: with "-12" and currentMid
	 * "34", the list becomes "-12-34" and the profile row whose key_t is 34 gets type "1". A later
	 * success for 34 removes it through removeId, and the database is not touched then.
	 */
	void handleFollowResult(String result) {
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		if (rs != null && rs.getCode().equals("200")) {
			if (Utils.containsId(guanzhuidString, currentMid)) {
				guanzhuidString = Utils.removeId(guanzhuidString, currentMid);
			} else {
				guanzhuidString += "-" + currentMid;
				ContentValues contentValues = new ContentValues();

				contentValues.put("type", "1");
				new DBHelper(context).update("profile", contentValues, "key_t = ?", 
						new String[] { currentMid });
			}
			InitHelper.getInstance(context).putSpf(GZ_STRING, guanzhuidString);
			notifyDataSetChanged();
			InfoPrinter.printLog(guanzhuidString);
		}
		// Cleared whether or not the request succeeded.
		currentMid = "";
	}

	/**
	 * Applies the same toggle as handleFollowResult to jiayouString, saved under "jiayou", with no
	 * database update.
	 */
	void handlePushResult(String result) {
		HttpResultSet rs = JsonUtils.getPosterResult(result);
		if (rs != null && rs.getCode().equals("200")) {
			if (Utils.containsId(jiayouString, currentMid)) {
				jiayouString = Utils.removeId(jiayouString, currentMid);
			} else {
				jiayouString += "-" + currentMid;
			}
			InitHelper.getInstance(context).putSpf(JIAYOU_STRING, jiayouString);
			notifyDataSetChanged();
		}
		currentMid = "";
	}

	private class Holder {
		ImageView img_head;
		TextView tv_name;
	}
}
