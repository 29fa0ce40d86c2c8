/*
 * Shows Profile entries as item_follow rows with an avatar loaded through Universal Image Loader,
 * the screen name, a gender line built from a zodiac label and a gendered string, and a delete
 * button shown only while delete mode is on. onClick dispatches by view id: delete taps go to the
 * registered ChildClickListener, other ids open a topic or profile screen or queue a follow or
 * push Task through MyHandler. Those tasks report back through handMsg, which tells the follow
 * response apart by the MD5 of its URL, toggles currentMid in a dash-separated ID string, saves it
 * to preferences and refreshes the list.
 */
package com.example.push_adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.sql.DBHelper;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.main.ChildFragmentActivity;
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

import java.util.HashMap;
import java.util.List;

public class UsersAdapter extends BaseAdapter implements
		MessageHandler.SenderCallback, View.OnClickListener,InterfaceHandler {
	public UsersAdapter(Context context, List<Profile> list) {
		this.context = context;
		mList = list;
		inflater = LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		initHelper=InitHelper.getInstance(context);
		// Both ID strings are read from preferences once here; later changes are made in memory by
		// the result handlers and written back with putSpf.
		guanzhuidString=initHelper.getSpf(GZ_STRING);
		jiayouString=initHelper.getSpf(JIAYOU_STRING);
		status=initHelper.getStudyStautsStrins();
		options=new DisplayImageOptions.Builder().
				showStubImage(R.drawable.defaulticon).
				showImageForEmptyUri(R.drawable.defaulticon).
				showImageOnFail(R.drawable.defaulticon)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private Context context;
	private List<Profile> mList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	InitHelper initHelper;
	ChildClickListener listener;
	DisplayImageOptions options;
	
	/**
	 * Read by dataBind on each bind, so switching it affects only rows bound afterwards.
	 */
	boolean showDeleteImageButton=false;
	String guanzhuidString="";
	String jiayouString="";
	/**
	 * Set by addFollowTask or addPushTask before queuing and read by the matching result handler,
	 * which resets it to an empty string; a second request sent before the first returns
	 * overwrites it.
	 */
	String currentMid="";
	private static final String GZ_STRING="gzstring";
	//加油的key
	private static final String JIAYOU_STRING="jiayou";
	String[] status=null;
	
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

	/**
	 * 开关删除按钮
	 * 
	 * @param b
	 */
	public void switchDeleteImageButton(boolean b) {
		showDeleteImageButton = b;
	}

	public boolean getDeleteButtonStatus() {
		return showDeleteImageButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		// Reuse checks only for null, so a recycled view is assumed to carry a Holder tag from
		// this adapter.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_follow, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.img_head = (ImageView) convertView.findViewById(R.id.img_header);
			holder.tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
			holder.ibtn_delete = (ImageButton) convertView.findViewById(R.id.ibtn_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		dataBind(holder, position);
		return convertView;
	}
	
	
	//数据绑定
	void dataBind(Holder holder, int i) {
		Profile mProfile = mList.get(i);
		imageLoader.displayImage(mProfile.getIcon_url(), holder.img_head,options);
		holder.tv_name.setText(mProfile.getScreen_name());
		// Only "m" counts as male; any other value takes the female branch, and a null gender
		// throws.
		if (mProfile.getUser_gender().equals("m")){
			// Appending "" converts the zodiac value to the String that getXingZ takes.
			holder.tv_gender.setText(InitHelper.getInstance().getXingZ(mProfile.getXingzuo()+"")+context.getString(R.string.dashixiong));
			holder.tv_gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_boy, 0, 0, 0);
		}else{
			holder.tv_gender.setText(InitHelper.getInstance().getXingZ(mProfile.getXingzuo()+"")+context.getString(R.string.xiaoshimei));
			holder.tv_gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_girl, 0, 0, 0);
		}
		// 如果为true，则显示删除按钮
		if (getDeleteButtonStatus()) {
			holder.ibtn_delete.setVisibility(View.VISIBLE);
			// The tag holds the row position so the ChildClickListener can tell which row was
			// tapped; the click listener is set again on each bind.
			holder.ibtn_delete.setTag(i);
			holder.ibtn_delete.setOnClickListener(this);
		} else {
			holder.ibtn_delete.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void send(Msg msg) {
	}
	private class Holder {
		TextView tv_name,tv_jiayou_status, tv_gender, tv_guanzhu_status,tv_info;
		ImageView img_head;
		ImageButton ibtn_delete;
		TextView tv_yiqilian_status;
		TextView tv_fendou;
		View layout_practice,layout_jy,layout_gz;
	}
	
	//---------------------任务区
	//关注任务
	void addFollowTask(String mid) {
		currentMid=mid;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("owner_mid", mid);
		params.put("follow_mid",InitHelper.getInstance(context).get(InitHelper.MID));
		// Sends 0 when mid is already in the followed string and 1 otherwise, so the same call
		// toggles the follow state.
		params.put("status", Utils.containsId(guanzhuidString, mid)?0:1);
		String url = Urls.postFollows();
		Task task = new Task(this, url, params, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	//加油任务
	void addPushTask(String mid) {
		currentMid=mid;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", mid);
		String url = Urls.postPush();
		Task task = new Task(this, url, params, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
		MyHandler.putTask(task);
	}
	
	//点击事件处理
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_delete://列表删除
			if (null != listener) {
				listener.childClick(view);
			}
			break;
		case R.id.layout_practice:
			//跳转至练习列表
			Profile profile=(Profile) view.getTag();
			toPrct(profile.getUser_id(),profile.getScreen_name(),profile.getIcon_url(),profile.getMid());
			break;
		case R.id.layout_jy://加油
			addPushTask(view.getTag().toString());
			break;
		case R.id.layout_gz://关注
			addFollowTask(view.getTag().toString());
			break;
		case R.id.img_head_quanzi:
			int position=Integer.parseInt(view.getTag().toString());
			toDetails(position);
			break;
		}
	}

	@Override
	public void handMsg(Object... objs) {
		// Arguments are expected as the response body, a second value that is only converted, and
		// the MD5 of the request URL; fewer than three throw.
		String result=objs[0].toString();
		objs[1].toString();
		String mdUrl=objs[2].toString();
		// Any response whose URL hash does not match the follow URL is treated as a push result.
		if(mdUrl.equals(MD5Util.getMD5String(Urls.postFollows()))){
			handleFollowResult(result);
		}else{
			handlePushResult(result);
		}
	}
	//处理加油返回结果
	void handlePushResult(String result){
		HttpResultSet rs=JsonUtils.getPosterResult(result);
		// Success is the code string "200"; on a null result or another code nothing changes, but
		// currentMid is still cleared below.
		if(rs!=null && rs.getCode().equals("200")){
			if(Utils.containsId(jiayouString, currentMid)){
				// IDs are kept as "-"-prefixed segments, e.g. an empty string plus 5 then 9 gives
				// "-5-9", and removing 5 leaves "-9". Only whole segments are matched.
				jiayouString=Utils.removeId(jiayouString, currentMid);
			}else{
				jiayouString=jiayouString+"-"+currentMid;
			}
			InitHelper.getInstance(context).putSpf(JIAYOU_STRING, jiayouString);
			this.notifyDataSetChanged();
		}
		currentMid="";
	}
	
	
	//处理关注返回的结果
	void handleFollowResult(String result){
		HttpResultSet rs=JsonUtils.getPosterResult(result);
		if(rs!=null && rs.getCode().equals("200")){
			if(Utils.containsId(guanzhuidString, currentMid)){
				guanzhuidString=Utils.removeId(guanzhuidString, currentMid);
			}else{
				guanzhuidString=guanzhuidString+"-"+currentMid;
				//保存到数据库
				ContentValues contentValues=new ContentValues();
				// Only a new follow marks the local profile row whose key_t is the mid with type
				// "1"; unfollowing leaves that row as it is.
				contentValues.put("type", "1");
				DBHelper helper=new DBHelper(context);
				helper.update("profile", contentValues, "key_t = ?", new String[]{currentMid});
			}
			// Stored under the same key read in the constructor, so a new adapter starts from this
			// state.
			InitHelper.getInstance(context).putSpf(GZ_STRING, guanzhuidString);
			this.notifyDataSetChanged();
			InfoPrinter.printLog(guanzhuidString);
		}
		currentMid="";
	}
		
	//进入主题
	void toPrct(String guest_id,String screenname,String usericon,String tomid){
		// Passes the chosen user's ID, name, icon and mid plus the current topic ID and title from
		// InitHelper as extras.
		Intent i=new Intent(context, SubtopicListActivity.class);
		i.putExtra("userid", guest_id);
		i.putExtra("screenname", screenname);
		i.putExtra("usericon", usericon);
		i.putExtra("tomid", tomid);
		i.putExtra("pid", InitHelper.getInstance(context).get(InitHelper.TOPICID));
		i.putExtra("topic", InitHelper.getInstance(context).get(InitHelper.TOPICTITLE));
		context.startActivity(i);
	}
	
	
	/**
	 * Keeps one listener, so a later call replaces it; without one, delete taps do nothing.
	 */
	public void addChildClickListener(ChildClickListener _listener){
		listener=_listener;
	}
	public interface ChildClickListener{
		void childClick(View view);
	}
	//查看用户资料
	void toDetails(int position){
		// ChildFragmentActivity receives the fragment's class name along with the mid and screen
		// name of the tapped profile.
		Profile profile=mList.get(position);
		Intent i=new Intent(context,ChildFragmentActivity.class);
		i.putExtra("mid", profile.getMid());
		i.putExtra("classname", ShowProfileFragment.class.getName());
		i.putExtra("screen_name", profile.getScreen_name());
		context.startActivity(i);
	}
	
	
	
}
