/*
 * Shows a list of user JSON objects as item_attend_user rows, each with a rounded avatar taken
 * from "icon_url" and the "screen_name". Taps are handled in onClick, which opens
 * SubtopicListActivity or MyZoneActivity or queues a push or follow request. Both requests give
 * this adapter as the handler, so their results reach handMsg, which converts its three arguments
 * to strings and does nothing further with them. addFollowTask records currentMid and picks status
 * 0 or 1 by looking for the mid in guanzhuidString.
 */
package com.example.push_adapter;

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

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.google.gson.JsonObject;
import com.telvafen.main.MyZoneActivity;
import com.telvafen.main.R;
import com.telvafen.main.SubtopicListActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

public class QuanziUserAdapter extends BaseAdapter implements MessageHandler.SenderCallback,View.OnClickListener,InterfaceHandler
{
	boolean isFollows=false;
	/**
	 * Both start empty and are not reassigned in this class, unlike QuanziAdapter, which loads
	 * them from preferences.
	 */
	String guanzhuidString="",jiayouString="";
	String currentMid="";
	String[] status=null;
	private Context context;
	private List<JsonObject> mList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	InitHelper initHelper;
	DisplayImageOptions options;
	public QuanziUserAdapter(final Context context,List<JsonObject> _list)
	{
		this.context=context;
		this.mList=_list;
		inflater=LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		initHelper=InitHelper.getInstance(context);
		status=initHelper.getStudyStautsStrins();
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon_round)
		.showImageForEmptyUri(R.drawable.defaulticon_round)
		.showImageOnFail(R.drawable.defaulticon_round)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(new Utils(context).dip2px(360)))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

	}
	
	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	public void switchFollow(boolean isfollow)
	{
		isFollows=isfollow;
	}
	
	public boolean getIsFollow()
	{
		return isFollows;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if(convertView==null)
		{
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_attend_user, null);
			holder.img_head=(ImageView)convertView.findViewById(R.id.img);
			// Only the avatar and name are looked up; this layout's other views are not bound.
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		else
		{
			holder=(Holder)convertView.getTag();
		}
		dataBind(holder,position);
		return convertView;
	}
	
	protected void dataBind(Holder holder,int position)
	{
		JsonObject quanzi=mList.get(position);
		// Each row's JSON needs "icon_url" and "screen_name"; Gson returns null for a missing key,
		// so getAsString would throw NullPointerException.
		imageLoader.displayImage(quanzi.get("icon_url").getAsString(),holder.img_head,options);
		holder.tv_name.setText(quanzi.get("screen_name").getAsString());
	}

	@Override
	public void send(Msg msg)
	{
		
	}
	
	protected void addFollowTask(String mid)
	{
		currentMid=mid;
		HashMap<String, Object> params=new HashMap<String, Object>();
		// owner_mid is the tapped user and follow_mid the current user's MID from InitHelper.
		params.put("owner_mid", mid);
		params.put("follow_mid", InitHelper.getInstance(context).get(InitHelper.MID));
		// Sends 0 when the mid is already in guanzhuidString and 1 otherwise; as that string stays
		// empty here, the value is 1.
		params.put("status", Utils.containsId(guanzhuidString, mid)?0:1);
		Task task=new Task(QuanziUserAdapter.this, Urls.postFollows(), params, Task.TYPE_POST_DATA_PARAMS, 
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	
	/**
	 * Unlike addFollowTask, this does not record currentMid.
	 */
	protected void addPushTask(String mid)
	{
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("mid", mid);
		Task task=new Task(QuanziUserAdapter.this, Urls.postPush(), params, Task.TYPE_POST_DATA_PARAMS, 
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	
	protected void toPrct(String guest_id,String screenname,String usericon,String tomid)
	{
		Intent intent=new Intent(context, SubtopicListActivity.class);
		intent.putExtra("userid", guest_id);
		intent.putExtra("screenname", screenname);
		intent.putExtra("usericon", usericon);
		intent.putExtra("tomid", tomid);
		intent.putExtra("pid", InitHelper.getInstance(context).get(InitHelper.TOPICID));
		intent.putExtra("topic", InitHelper.getInstance(context).get(InitHelper.TOPICTITLE));
		context.startActivity(intent);
	}

	protected void toDetails(int position)
	{
		// An empty Bundle is passed under the "bundle" extra; the position does not reach the
		// intent.
		Bundle bundle=new Bundle();
		Intent intent=new Intent(context, MyZoneActivity.class);
		intent.putExtra("bundle", bundle);
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.layout_practice:
			Profile profile=(Profile)view.getTag();
			toPrct(profile.getUser_id(), profile.getScreen_name(), 
					profile.getIcon_url(),profile.getMid());
			break;
			
		case R.id.layout_jy:
			addPushTask(view.getTag().toString());
			break;
		case R.id.layout_gz:
			addFollowTask(view.getTag().toString());
			break;
		case R.id.img_head_quanzi:
			// The tag must hold the row position as text, or parseInt throws
			// NumberFormatException.
			int position=Integer.parseInt(view.getTag().toString());
			toDetails(position);
			break;

		default:
			break;
		}
	}

	@Override
	public void handMsg(Object... objs)
	{
		// Results of both request types arrive here; each argument is only converted, so a call
		// with fewer than three arguments, or a null one, throws.
		objs[0].toString();
		objs[1].toString();
		objs[2].toString();
	}

	private class Holder
	{
		ImageView img_head;
		TextView tv_name;
	}
}
