/*
 * Lists circles (Quanzi) with a round icon, a name and a flag that appears only on circles the
 * current user created, and sends follow and push requests for a member mid. onClick either starts
 * an activity or queues a network Task on MyHandler. The Task calls back into handMsg, which tells
 * the two request kinds apart by the MD5 of the request URL. The mid of the pending request is
 * kept in currentMid between sending and the callback. Follow and push states are dash-joined id
 * strings, read from shared preferences in the constructor and written back, with a redraw, after
 * each successful toggle.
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
import com.example.mmode.Quanzi;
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

public class AttendedQuanziAdapter extends BaseAdapter implements MessageHandler.SenderCallback, View.OnClickListener, InterfaceHandler {

	private Context context;
	private LayoutInflater inflater;
	private List<Quanzi> mList;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	InitHelper initHelper;
	/**
	 * Shared-preference keys under which the dash-joined follow and push id strings are stored.
	 */
	private static final String GZ_STRING="gzstring";//关注string
	private static final String JIAYOU_STRING="jiayou";//加油string
	/**
	 * Only stored and returned by switchFollow/getIsFollow; row binding here never reads it.
	 */
	boolean isFollows = false;
	String guanzhuidString="";
	String jiayouString="";
	/**
	 * Holds one mid, so a result is always matched to the most recently started task; both result
	 * handlers reset it to "" whatever the outcome.
	 */
	String currentMid="";
	String[] status = null;
	public AttendedQuanziAdapter(Context context, List<Quanzi> _list){
		this.context = context;
		this.mList = _list;
		this.inflater = LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		InitHelper initHelper=InitHelper.getInstance(context);
		this.initHelper=initHelper;
		// Read once here; after this, only the result handlers change these local copies and
		// persist them.
		guanzhuidString=initHelper.getSpf(GZ_STRING);
		jiayouString=initHelper.getSpf(JIAYOU_STRING);
		status=initHelper.getStudyStautsStrins();
		// A very large corner radius (360dp converted to pixels) makes icons render as circles;
		// the same placeholder covers loading, empty URL and failure, and RGB_565 uses half the
		// memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon_round)
		.showImageForEmptyUri(R.drawable.defaulticon_round)
		.showImageOnFail(R.drawable.defaulticon_round)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(new Utils(context).dip2px(360f)))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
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
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}
	public void switchFollow(boolean isfollow){
		isFollows =isfollow;
	}
	public boolean getIsFollow(){
		return isFollows;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Reuses the Holder stored in the tag so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_attendedquanzi, null);
			holder.img_head = (ImageView) convertView.findViewById(R.id.img);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);

			holder.img_flag = (ImageView)convertView.findViewById(R.id.img_flag);
			

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		dataBind(holder, position);

		return convertView;
	}

	protected void dataBind(final Holder holder, int i) {
		Quanzi quanzi=mList.get(i);
		imageLoader.displayImage(quanzi.getQuanziIconUrl(), holder.img_head,options);
		holder.tv_name.setText(quanzi.getName());
		// Both branches set visibility because a recycled row keeps whatever state its previous
		// item left.
		if (quanzi.getCreateUserMid().equals(initHelper.getMid())) {
			holder.img_flag.setVisibility(View.VISIBLE);
		}else {
			holder.img_flag.setVisibility(View.GONE);
		}
		
	}
		private class Holder{
		ImageView img_head;
		TextView tv_name;
		ImageView img_flag;
	}
	@Override
	public void send(Msg msg) {
		
	}
	protected void addFollowTask(String mid){
		currentMid=mid;
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("owner_mid", mid);
		map.put("follow_mid", InitHelper.getInstance(context).get(InitHelper.MID));
		// Status 0 is sent when Utils.containsId finds mid in the follow string, otherwise 1, so
		// the same call both follows and unfollows.
		map.put("status", Utils.containsId(guanzhuidString, mid)?0:1);
		// Passing this as the callback routes the server reply to handMsg; the dialog shows a
		// please-wait message while the task runs.
		Task task=new Task(this, Urls.postFollows(), map, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	protected void addPushTask(String mid){
		currentMid=mid;
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("mid", mid);
		Task task=new Task(this, Urls.postPush(), map, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	/**
	 * 跳转到SubtopicListActivity
	 */
	protected void toPrct(String guest_id,String screenname,String usericon,String tomid) {
		// Besides the guest fields, the current topic id and title are read from InitHelper and
		// passed along.
		Intent intent=new Intent(context,SubtopicListActivity.class);
		intent.putExtra("userid",guest_id);
		intent.putExtra("screenname", screenname);
		intent.putExtra("usericon", usericon);
		intent.putExtra("tomid", tomid);
		intent.putExtra("pid", InitHelper.getInstance(context).get(InitHelper.TOPICID));
		intent.putExtra("topic", InitHelper.getInstance(context).get(InitHelper.TOPICTITLE));
		context.startActivity(intent);
	}
	/**
	 * 跳转到详情
	 */
	protected void toDetails(final int position){
		Quanzi quanzi=mList.get(position);
		final Bundle bundle=new Bundle();
		// The Bundle is created empty and attached under the key "bundle".
		Intent intent=new Intent(context,MyZoneActivity.class);
		intent.putExtra("bundle", bundle);
		context.startActivity(intent);
	}

	@Override
	public void onClick(final View v) {
		// Each case relies on the view's tag: a Profile for practice, a mid string for push and
		// follow, and a numeric string for the head icon, where a non-numeric tag throws
		// NumberFormatException.
		switch (v.getId()) {
		case R.id.layout_practice://练习
			final Profile profile=(Profile) v.getTag();
			toPrct(profile.getUser_id(),profile.getScreen_name(),profile.getIcon_url(),profile.getMid());
			break;
		case R.id.layout_jy://加油
			addPushTask(v.getTag().toString());
			break;
		case R.id.layout_gz://关注
			addFollowTask(v.getTag().toString());
			break;
		case R.id.img_head_quanzi:
			final int position=Integer.parseInt(v.getTag().toString());
			toDetails(position);
			break;

		default:
			break;
		}

	}
	@Override
	public void handMsg(Object... result) {
		// result[0] is the response body and result[2] is the MD5 of the request URL; any URL
		// other than the follow URL is handled as a push.
		String res=result[0].toString();
		result[1].toString();
		String md=result[2].toString();
		if (md.equals(MD5Util.getMD5String(Urls.postFollows()))) {//关注
			handleFollowResult(res);
		}else {//加油
			handlePushResult(res);
		}
		

	}
	protected void handleFollowResult(String res) {
		HttpResultSet rs=JsonUtils.getPosterResult(res);
		if (rs!=null) {
			if (rs.getCode().equals("200")) {//成功
				// On success the id is toggled: an existing id is removed, otherwise "-" plus the
				// mid is appended, e.g. "" followed by mid 7 becomes "-7". Only a new follow
				// updates the profile table row whose key_t equals the mid.
				if (Utils.containsId(guanzhuidString, currentMid)) {
					guanzhuidString=Utils.removeId(guanzhuidString, currentMid);
				}else {
					guanzhuidString=guanzhuidString+"-"+currentMid;
					ContentValues cv = new ContentValues();
					cv.put("type", "1");
					DBHelper dbHelper = new DBHelper(context);
					dbHelper.update("profile", cv, "key_t = ?", new String[]{currentMid});
				}
				// Persisting before the redraw keeps the stored string in step with what the list
				// shows.
				InitHelper.getInstance(context).putSpf(GZ_STRING, guanzhuidString);
				notifyDataSetChanged();
				InfoPrinter.printLog(guanzhuidString);
			}
		}
		// Cleared also when parsing fails or the code isn't "200", so no stale mid carries over to
		// the next request.
		currentMid="";
	}
	protected void handlePushResult(String res) {
		HttpResultSet rs=JsonUtils.getPosterResult(res);
		if (rs!=null) {
			if (rs.getCode().equals("200")) {//成功
				if (Utils.containsId(jiayouString, currentMid)) {
					jiayouString=Utils.removeId(jiayouString, currentMid);
				}else {
					jiayouString=jiayouString+"-"+currentMid;
				}
				// Same toggle-and-persist as the follow result, without the database update.
				InitHelper.getInstance(context).putSpf(JIAYOU_STRING, jiayouString);
				notifyDataSetChanged();
			}
		}
		currentMid="";
	}

}
