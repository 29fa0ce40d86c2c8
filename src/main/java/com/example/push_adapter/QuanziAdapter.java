/*
 * Binds a list of Quanzi objects to item_quanzi rows and sends the network requests their taps
 * start. dataBind fills each row from the Quanzi and its JSON: name, xuanyan, a rounded icon, a
 * join button whose background depends on "users", and a line with the "tiezis" and "quanziusers"
 * counts. Tapping the join button posts through attendQuanzi, whose own handler sets "users" to 1
 * and redraws. Push requests return to handMsg, which picks a result handler by the MD5 of the
 * request URL. currentMid must be set before a request and is cleared by whichever handler runs.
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

public class QuanziAdapter extends BaseAdapter implements MessageHandler.SenderCallback,View.OnClickListener,InterfaceHandler
{
	/**
	 * Only set by switchFollow and read by getIsFollow; nothing else in this class uses it.
	 */
	boolean isFollows=false;
	/**
	 * Loaded from preferences in the constructor and written back after each successful result;
	 * each holds ids joined by "-", e.g. "" becomes "-42" once id 42 is added.
	 */
	String guanzhuidString="",jiayouString="";
	/**
	 * The id of the request in flight; handlers ignore a result while it is "", and reset it to ""
	 * after every result, success or not.
	 */
	String currentMid="";
	private static final String GZ_STRING="gzstring";
	private static final String JIAYOU_STRING="jiayou";
	String[] status=null;
	private Context context;
	private List<Quanzi> mList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	InitHelper initHelper;
	DisplayImageOptions options;
	public QuanziAdapter(final Context context,List<Quanzi> _list)
	{
		this.context=context;
		this.mList=_list;
		inflater=LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		initHelper=InitHelper.getInstance(context);
		guanzhuidString=initHelper.getSpf(GZ_STRING);
		jiayouString=initHelper.getSpf(JIAYOU_STRING);
		// 360dp converted to pixels for the current screen density; it is the corner radius handed
		// to RoundedBitmapDisplayer below.
		int round_pix=new Utils().dip2px(360, context);
		// The same round placeholder covers loading, an empty URI and a failed load; RGB_565
		// stores 2 bytes per pixel instead of 4, with no alpha channel.
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaultimage_round)
		.showImageForEmptyUri(R.drawable.defaultimage_round)
		.showImageOnFail(R.drawable.defaultimage_round)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(round_pix))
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
		// Rows are inflated once; the looked-up views are kept in a Holder on the tag, so recycled
		// rows skip findViewById.
		if(convertView==null)
		{
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_quanzi, null);
			holder.img_head=(ImageView)convertView.findViewById(R.id.img_quanzi);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_xuanyan=(TextView)convertView.findViewById(R.id.tv_xuanyan);
			holder.tv_attend=(TextView)convertView.findViewById(R.id.tv_attend);
			holder.tv_extra=(TextView)convertView.findViewById(R.id.tv_extra);
			convertView.setTag(holder);
		}
		else
		{
			holder=(Holder)convertView.getTag();
		}
		dataBind(holder, position);
		return convertView;
	}
	
	protected void dataBind(Holder holder, int position)
	{
		Quanzi quanzi=mList.get(position);
		holder.tv_name.setText(quanzi.getName());
		holder.tv_xuanyan.setText(quanzi.getXuanyan());
		// Listener and tag are reset on every bind because a recycled row may now show another
		// Quanzi; onClick reads that Quanzi back from the tag.
		holder.tv_attend.setOnClickListener(this);
		holder.tv_attend.setTag(quanzi);
		// An empty URL sets the default image directly, so a recycled ImageView does not keep the
		// previous row's icon.
		if(!quanzi.getQuanziIconUrl().equals(""))
			imageLoader.getInstance().displayImage(quanzi.getQuanziIconUrl(), holder.img_head, options);
		else
			holder.img_head.setImageResource(R.drawable.defaultimage_round);
		// "users" above 0 marks the circle as joined; both branches set a background so recycled
		// rows never keep stale state.
		if(quanzi.getJsonObject().get("users").getAsInt()>0)
			holder.tv_attend.setBackgroundResource(R.drawable.ic_attended_quanzi);
		else
			holder.tv_attend.setBackgroundResource(R.drawable.ic_join_quanzi);
		if(quanzi!=null && quanzi.getJsonObject()!=null)
		{
			// With tiezis 12 and quanziusers 30 this reads "<tiezi> : 12  |  <quanyuan> : 30",
			// using the two string resources as labels.
			String extras=context.getString(R.string.tiezi)+" : "
						+quanzi.getJsonObject().get("tiezis").getAsInt()
						+"  |  "
						+context.getString(R.string.quanyuan)+" : "
						+quanzi.getJsonObject().get("quanziusers").getAsInt();
			holder.tv_extra.setText(extras);
		}
	}

	@Override
	public void send(Msg msg)
	{
		
	}
	
	/**
	 * Passes this adapter as the handler, so the result reaches handMsg; currentMid is recorded so
	 * handlePushResult knows which id to toggle.
	 */
	protected void addPushTask(String mid)
	{
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("mid", mid);
		currentMid=mid;
		Task task=new Task(QuanziAdapter.this, Urls.postPush(), params, Task.TYPE_POST_DATA_PARAMS, 
				MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	
	/**
	 * Opens SubtopicListActivity for one profile, adding the topic id and title currently held by
	 * InitHelper.
	 */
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
		Quanzi quanzi=mList.get(position);
		Bundle bundle=new Bundle();
		Intent intent=new Intent(context,MyZoneActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * On success the joined circle's "users" is set to 1, as each row takes its joined state from
	 * its own Quanzi JSON; the list is then redrawn.
	 */
	protected void attendQuanzi(String mid,final String quanid)
	{
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("mid", mid);
		params.put("quanid", quanid);
		params.put("extras", "");
		// objs[0] is the response text; the circle id is matched as a string, so quanid must equal
		// String.valueOf(getId()).
		Task task=new Task(new InterfaceHandler(){

			@Override
			public void handMsg(Object... objs)
			{
				HttpResultSet rs=JsonUtils.getPosterResult(objs[0].toString());
				if(rs!=null && rs.getCode().equals("200"))
					for(Quanzi quanzi:mList)
						if(String.valueOf(quanzi.getId()).equals(quanid))
							quanzi.getJsonObject().addProperty("users", 1);
				// Runs whether or not the code was "200", so the list redraws after every
				// response.
				notifyDataSetChanged();
			}}, Urls.postAddUserInQuanzi(), params, Task.TYPE_POST_DATA_PARAMS, 
				MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
	}
	
	@Override
	public void onClick(View view)
	{
		// Within this class only tv_attend is given this listener, by dataBind; the other cases
		// need a view elsewhere to register this adapter and set the matching tag.
		switch (view.getId())
		{
		case R.id.tv_attend:
			Quanzi quanzi=(Quanzi)view.getTag();
			// Sends a join only while "users" is 0 or less; tapping an already joined circle does
			// nothing.
			if(quanzi.getJsonObject().get("users").getAsInt()<=0)
				attendQuanzi(initHelper.getMid(),String.valueOf(quanzi.getId()));
			break;
		case R.id.layout_practice:
			Profile profile=(Profile)view.getTag();
			toPrct(profile.getUser_id(), profile.getScreen_name(), 
					profile.getIcon_url(),profile.getMid());
			break;
			
		case R.id.layout_jy:
			addPushTask(view.getTag().toString());
			break;
		case R.id.img_head_quanzi:
			// The tag must hold the row position as text; a non-numeric tag makes parseInt throw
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
		// objs[0] is the response body and objs[2] the MD5 of the request URL; a follow URL goes
		// to handleFollowResult, any other URL to handlePushResult.
		String result=objs[0].toString();
		objs[1].toString();
		String mdUrl=objs[2].toString();
		if(mdUrl.equals(MD5Util.getMD5String(Urls.postFollows())))
			handleFollowResult(result);
		else
			handlePushResult(result);
	}
	
	//结果处理关注
	void handleFollowResult(String result)
	{
		HttpResultSet rs=JsonUtils.getPosterResult(result);
		if(rs!=null && rs.getCode().equals("200") && !currentMid.equals(""))
		{
			// Toggles membership: a present id is removed; an absent one is appended and its
			// profile row gets type "1" where key_t matches. E.g. "-7" with id 9 becomes "-7-9".
			if(Utils.containsId(guanzhuidString, currentMid))
			{
				guanzhuidString=Utils.removeId(guanzhuidString, currentMid);
			}
			else
			{
				guanzhuidString+="-"+currentMid;
				ContentValues contentValues=new ContentValues();
				contentValues.put("type", "1");
				new DBHelper(context).update("profile", contentValues, "key_t = ?", new String[]{currentMid});
			}
			// The updated string is persisted before the redraw, so the next adapter built reads
			// the same state in its constructor.
			InitHelper.getInstance(context).putSpf(GZ_STRING, guanzhuidString);
			notifyDataSetChanged();
			InfoPrinter.printLog(guanzhuidString);
		}
		currentMid="";
	}
	
	//结果处理加油
	void handlePushResult(String result)
	{
		HttpResultSet rs=JsonUtils.getPosterResult(result);
		if(rs!=null && rs.getCode().equals("200") && !currentMid.equals(""))
		{
			// The same add-or-remove toggle as the follow handler, but on jiayouString and without
			// a database update.
			if(Utils.containsId(jiayouString, currentMid))
			{
				jiayouString=Utils.removeId(jiayouString, currentMid);
			}
			else
				jiayouString+="-"+currentMid;
			InitHelper.getInstance(context).putSpf(JIAYOU_STRING, jiayouString);
			notifyDataSetChanged();
		}
		currentMid="";
	}

	private class Holder
	{
		ImageView img_head;
		TextView tv_name,tv_xuanyan,tv_attend,tv_extra;
	}
}
