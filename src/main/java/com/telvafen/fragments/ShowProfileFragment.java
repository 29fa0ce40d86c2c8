/*
 * Shows a member's profile page and the actions a viewer can take on it. onCreateView binds the
 * widgets, then addProfileByMid fills them twice: first from the cached JSON string for the
 * profile URL, then from a queued network request whose valid response is displayed and written
 * back to the cache. The parsed UserProfile in the profile field is the shared state: the click,
 * menu, follow, like and report paths read it, and most of them do nothing or are guarded until it
 * is set. The toolbar menu differs depending on whether the shown mid equals the viewer's own mid
 * from InitHelper.
 */
package com.telvafen.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Quanzi;
import com.example.mmode.Task;
import com.example.mmode.UserProfile;
import com.example.myclass.MyDialog;
import com.example.push_adapter.AttendedQuanziAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Constant;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowProfileFragment extends Fragment implements View.OnClickListener{
	ImageView img_icon;
	TextView tv_screenname,tv_gender,tv_introduce,tv_topic,tv_fendou,tv_degree;
	Button btn_back;
	ImageButton ibtn_next;
	UserProfile profile;
	/**
	 * The names cross: layout_quanzi holds the clickable view with id layout_quanzis, while the
	 * field layout_quanzis below holds the view with id layout_quanzi, which is the
	 * attended-circle container that gets hidden.
	 */
	View layout_guanzhu,layout_fensi,layout_zhuti,layout_quanzi,layout_awesome,layout_tiezi;
	TextView tv_guanzhu_value,tv_fensi_value,tv_zhuti_value,tv_quanzi,tv_tiezi,tv_awesome,tv_awesome_key;
	Activity mActivity;
	ImageView img_online; //是否在线
	TextView tv_online;
	
	//参加的圈子
	RelativeLayout layout_quanzis;
	AttendedQuanziAdapter attendedQuanziAdapter;
	GridView gridView;
	/**
	 * Set in addProfileByMid and used both to read the cache and, in the network callback, as the
	 * key for storing the fresh response.
	 */
	String url_profile = "";
	/**
	 * Backing list handed to AttendedQuanziAdapter; grid item clicks index into it by position, so
	 * its order must match the adapter's.
	 */
	List<Quanzi> mList = new ArrayList<Quanzi>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.showprofile, null);
		// Order matters: both init methods must run before addProfileByMid, because a cached
		// profile is shown synchronously and writes into these views and into layout_quanzis.
		// Arguments are required here, since getString is called on them without a null check.
		initialAttendedQuanziView(view);
		initialView(view);
		addProfileByMid(getArguments().getString("mid"));
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so mActivity is already set when addProfileByMid
		// passes it to CacheManager.
		mActivity = activity;
	}
	
	protected void initialView(View view) {
		img_icon = (ImageView) view.findViewById(R.id.img_icon_profile);
		tv_screenname = (TextView) view.findViewById(R.id.tv_screenname);
		tv_gender = (TextView) view.findViewById(R.id.tv_gender);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		tv_introduce = (TextView) view.findViewById(R.id.tv_introduce);
		tv_topic = (TextView) view.findViewById(R.id.tv_topic);
		tv_fendou = (TextView) view.findViewById(R.id.tv_fendou);
		tv_degree  = (TextView) view.findViewById(R.id.tv_degree);
		
		btn_back.setOnClickListener(this);
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setImageResource(R.drawable.ic_more);
		ibtn_next.setVisibility(View.VISIBLE);

		// The back button doubles as a title; it is blank when no screen_name argument was passed.
		if(getArguments()!=null&&getArguments().containsKey("screen_name"))
			btn_back.setText(getArguments().getString("screen_name"));
		else btn_back.setText("");
		layout_quanzi = view.findViewById(R.id.layout_quanzis);
		layout_quanzi.setOnClickListener(this);
		layout_tiezi = view.findViewById(R.id.layout_tiezi);
		layout_tiezi.setOnClickListener(this);
		layout_awesome = view.findViewById(R.id.layout_awesome);
		layout_awesome.setOnClickListener(this);
		tv_quanzi = (TextView) view.findViewById(R.id.tv_quanzi);
		tv_tiezi = (TextView) view.findViewById(R.id.tv_tiezi);
		tv_awesome = (TextView) view.findViewById(R.id.tv_awesome);
		tv_awesome_key = (TextView) view.findViewById(R.id.tv_awesome_key);
		
		tv_guanzhu_value = (TextView) view.findViewById(R.id.tv_guanzhu_value);
		tv_fensi_value = (TextView) view.findViewById(R.id.tv_fensi_value);
		tv_zhuti_value = (TextView) view.findViewById(R.id.tv_zhuti_value);
		layout_guanzhu = view.findViewById(R.id.layout_guanzhu);
		layout_fensi = view.findViewById(R.id.layout_fensi);
		layout_zhuti = view.findViewById(R.id.layout_zhuti);
		layout_guanzhu.setOnClickListener(this);
		layout_fensi.setOnClickListener(this);
		
		img_online = (ImageView) view.findViewById(R.id.img_online);
		tv_online = (TextView) view.findViewById(R.id.tv_online);
	}
	
	protected void addProfileByMid(String mid){
		// The URL combines the shown member's mid with the viewer's mid and doubles as the cache
		// key.
		url_profile = Urls.getProfileByMid(mid, InitHelper.getInstance().getMid());
		String str = CacheManager.getInstance(mActivity).get(url_profile);
		
		// An empty cache string parses to JSON null, so the cached branch is skipped; cached text
		// is only used if it is an object with a mid key.
		JsonReader mJsonReader = new JsonReader(new StringReader(str));
		// Lenient mode lets slightly malformed cached text still parse instead of throwing.
		mJsonReader.setLenient(true);
		JsonElement je = new JsonParser().parse(mJsonReader);
		if(je.isJsonObject() && je.getAsJsonObject().has("mid")){
			profile = new UserProfile(je.getAsJsonObject());
			setProfileValue(profile);
			layout_quanzis.setVisibility(View.GONE);
		}
		
		
		String url = Urls.getProfileByMid(mid, InitHelper.getInstance().getMid());
		// The loading dialog is passed only when nothing was cached (str is empty), so a cached
		// profile shows at once and refreshes without a blocking dialog.
		Task mt = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				// An empty response is ignored, and only an object with a mid key is displayed and
				// cached, so a failed fetch leaves the previous cache entry in place.
				if(!objs[0].equals("")){
					JsonElement je = new JsonParser().parse(objs[0].toString());
					if(je.isJsonObject() && je.getAsJsonObject().has("mid")){
						profile = new UserProfile(je.getAsJsonObject());
						layout_quanzis.setVisibility(View.GONE);
						setProfileValue(profile);
						CacheManager.getInstance(mActivity).putStringCache(url_profile, objs[0].toString());
					}
				}
			}
		}, url, null,Task.TYPE_GET_STRING_NOCACHE,
				str.equals("")?MyDialog.getInstance().getDialog(getActivity()):null);
		MyHandler.putTask(mt);
	}
	
	protected void setProfileValue(UserProfile profile){
		// The activity check lets a late network callback arrive after the fragment is detached
		// without touching the UI.
		if(profile!=null && getActivity()!=null){
			((ChildFragmentActivity)getActivity()).loadRoundImage(profile.getIcon_url(), img_icon);
			tv_screenname.setText(profile.getScreen_name());
			// Any gender value other than "m", including an empty one, takes the female branch.
			if(profile.getUser_gender().equals("m"))
			{
				// The label is the getXingZ result for the xingzuo value as a string, followed by
				// the gender-specific suffix string.
				tv_gender.setText(InitHelper.getInstance().getXingZ(profile.getXingzuo()+"")+getString(R.string.dashixiong));
				tv_gender.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_boy, 0);
				// The default avatar is set only when the icon URL is empty; otherwise
				// loadRoundImage above supplies the image.
				if(profile.getIcon_url().equals(""))
					img_icon.setImageResource(R.drawable.ic_default_boy);
			}
			else{
				tv_gender.setText(InitHelper.getInstance().getXingZ(profile.getXingzuo()+"")+getString(R.string.xiaoshimei));
				tv_gender.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_girl, 0);
				if(profile.getIcon_url().equals(""))
					img_icon.setImageResource(R.drawable.ic_default_girl);
			}
			// The fendou line is hidden when the value is null or empty. A later refresh with a
			// value makes it visible again.
			if(profile.getFdou()!=null && !profile.getFdou().equals("")){
				tv_fendou.setText(profile.getFdou());
				tv_fendou.setVisibility(View.VISIBLE);
			}
			else tv_fendou.setVisibility(View.GONE);
			tv_introduce.setText(profile.getIntroc());
			
			tv_degree.setVisibility(View.GONE);
			tv_zhuti_value.setText(Constant.getTopicNameById(profile.getUser_tag()));
			// These counters come straight from the raw JSON. JsonObject.get returns null for an
			// absent key, so the response must carry quanzi, tiezis, awesomes, myawesome, guanzhu,
			// fensi and isonline, or these calls throw.
			tv_quanzi.setText(profile.getJsonObject().get("quanzi").getAsInt()+"");
			tv_tiezi.setText(profile.getJsonObject().get("tiezis").getAsInt()+"");
			tv_awesome.setText(profile.getJsonObject().get("awesomes").getAsInt()+"");
			
			// myawesome equal to 1 means the viewer has already liked this profile; any other
			// value shows the empty like icon.
			if(profile.getJsonObject().get("myawesome").getAsInt() == 1)
				tv_awesome_key.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_checked, 0,0,0);
			else tv_awesome_key.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0,0,0);
			
			tv_guanzhu_value.setText(profile.getJsonObject().get("guanzhu").getAsString());
			tv_fensi_value.setText(profile.getJsonObject().get("fensi").getAsString());
			// isonline 0 hides the label; any other value shows it.
			tv_online.setVisibility(profile.getJsonObject().get("isonline").getAsInt()==0?View.GONE:View.VISIBLE); //离线时隐藏
		}
	}
	
	//显示参加过的圈子 mList
	protected void initialAttendedQuanziView(View v){
		layout_quanzis = (RelativeLayout) v.findViewById(R.id.layout_quanzi);
		gridView = (GridView) v.findViewById(R.id.gridview_users);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked grid position, used directly as the index into mList.
				Quanzi quanzi = mList.get(arg2);
				Bundle extras = new Bundle();
				extras.putString("quanid", quanzi.getId()+"");
				
				QuanziDetailFragment mQuanziDetailFragment = new QuanziDetailFragment();
				mQuanziDetailFragment.setArguments(extras);
				((ChildFragmentActivity)getActivity()).addFragmentBackstack(mQuanziDetailFragment, QuanziDetailFragment.class.getName());
			}
		});
		// dip2px converts 80dp to pixels for this screen density, matching the per-item width used
		// in AttendedQuanziAdapterChanged.
		gridView.setColumnWidth((int) (new Utils(getActivity()).dip2px(80)));
		
		attendedQuanziAdapter = new AttendedQuanziAdapter(getActivity(), mList);
		gridView.setAdapter(attendedQuanziAdapter);
	}
	
	/**
	 * Resizes the grid so all items fit in one row: count × 80dp plus (count − 1) × 8dp of gaps.
	 * For example, 3 items give 240dp + 16dp = 256dp wide, and the height is fixed at 92dp. It
	 * then tells the adapter to refresh.
	 */
	protected void AttendedQuanziAdapterChanged(){
		int height = (int) new Utils(getActivity()).dip2px(92);
		int width = (int) new Utils(getActivity()).dip2px(80);
		int count = attendedQuanziAdapter.getCount()*width + ((int) new Utils(getActivity()).dip2px(8))*(attendedQuanziAdapter.getCount()-1);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(count, height);
		gridView.setLayoutParams(params);
		attendedQuanziAdapter.notifyDataSetChanged();
	}
	
	protected void toGuanzhu(){
		toUserList("guanzhu");
	}
	
	protected void toFensi(){
		toUserList("fensi");
	}

	/**
	 * Opens a new ChildFragmentActivity that hosts UsersListFragment by class name, passing the
	 * list type and the shown member's mid. It does nothing before the profile has loaded.
	 */
	protected void toUserList(String status){
		if(profile!=null){
			Intent intent = new Intent(getActivity(),ChildFragmentActivity.class);
			intent.putExtra("classname", UsersListFragment.class.getName());
			intent.putExtra("type", status);
			intent.putExtra("mid", profile.getMid());
			startActivity(intent);
		}
	}
	
	protected void guanzhu(final String mid){
		// Following yourself is refused locally, so no request is sent.
		if(mid.equals(InitHelper.getInstance(getActivity()).getMid())){
			Toast.makeText(getActivity(), getString(R.string.bunengguanzhuziji), Toast.LENGTH_SHORT).show();
		}
		else{
			HashMap<String, Object> mapPara = new HashMap<String, Object>();
			// owner_mid is the member being followed, follow_mid is the viewer, and status "1" is
			// sent with the request.
			mapPara.put("owner_mid", mid);
			mapPara.put("follow_mid", InitHelper.getInstance(getActivity()).getMid());
			mapPara.put("status", "1");
			MyHandler.putTask(new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... objs) {
					HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
					// Both toasts are skipped if the fragment has been detached by the time the
					// response arrives.
					if(mHttpResultSet.getCode().equals("200") && getActivity()!=null){
						Toast.makeText(getActivity(), getString(R.string.guanzhuchenggong), Toast.LENGTH_SHORT).show();
					}
					else if(!mHttpResultSet.getCode().equals("200") && getActivity()!=null)
						Toast.makeText(getActivity(), getString(R.string.guanzhushibai), Toast.LENGTH_SHORT).show();
				}
			}, Urls.postFollows(), mapPara, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity(), "正努力处理中，请稍等...")));
		}
	}
	
	public void showMenuOptions(){
		if(profile!=null){
			if(!getArguments().getString("mid").equals(InitHelper.getInstance().getMid())){ //进入的个人资料不是自己的，可以有聊天、关注、举报
				// Menu positions 0, 1 and 2 of this string array map to chat, follow and report in
				// the callback below; any other position is ignored.
				String[] arrayString = getResources().getStringArray(R.array.menu_profile);
				// This local list shadows the mList field and only feeds the dialog.
				List<String> mList = new ArrayList<String>();
				for(int i=0;i<arrayString.length;i++)mList.add(arrayString[i]);
				MyDialog.getInstance().getListDialog(mActivity, mList,getArguments().getString("screen_name"), new MyDialog.MyDialogCallback() {
					@Override
					public void onItemClick(int position, Object object) {
						if(position==0){ //和TA聊天
							if(profile!=null)
								toPrct(profile.getUser_id(),profile.getScreen_name(), profile.getIcon_url(),profile.getMid());
						}
						else if(position ==1)//添加关注
							guanzhu(getArguments().getString("mid"));
						else if(position ==2)//举报资料
							jubaoProfile();
					}
				}, null);
			}
			else{ //进入的资料是自己的,只能显示编辑个人资料
				List<String> mList = new ArrayList<String>();
				mList.add("编辑个人资料");
				MyDialog.getInstance().getListDialog(mActivity, mList,getArguments().getString("screen_name"), new MyDialog.MyDialogCallback() {
					@Override
					public void onItemClick(int position, Object object) {
						if(position==0){
							Intent mIntent = new Intent(getActivity(),ModifyProfileFragment.class);
							startActivity(mIntent);
						}
					}
				}, null);
			}
			
		}
	}
	
	//进入聊天界面
		protected void toChatFragment(){
			Bundle extras = new Bundle();
			extras.putString("tomid",profile.getMid());
			ChatFragment mChatFragment = new ChatFragment();
			mChatFragment.setArguments(extras);
			((ChildFragmentActivity)getActivity()).addFragmentBackstack(mChatFragment, "chatfragment");
			
		}
	
	@Override
	public void onClick(View arg0) {
		// Routes clicks by view id; the circle, like and post entries need a loaded profile, while
		// the follow and fan entries check it inside toUserList.
		if(arg0.getId() == R.id.btn_back)
			((ChildFragmentActivity)getActivity()).onBackPressed();
		else if(arg0.getId() == R.id.ibtn_next)
			showMenuOptions();
		else if(arg0.getId() == R.id.layout_quanzis){
			if(profile!=null)
				toQuanziList(profile.getMid());
		}
		else if(arg0.getId() == R.id.layout_awesome){
			if(profile!=null)
				toAwesome(profile.getMid());
		}
		else if(arg0.getId() == R.id.layout_tiezi){
			if(profile!=null)
				toTieziList(profile.getMid());
		}
		else if(arg0.getId() == R.id.layout_guanzhu)
			toGuanzhu();
		else if(arg0.getId() == R.id.layout_fensi)
			toFensi();
	}
	//先判断是否在线：在线进入聊天设置界面，不在线则提示
	protected void toPrct(String guest_id,String screenname,String usericon,String tomid){
		// Only an isonline value of exactly 1 opens the chat settings screen, which receives only
		// tomid; anything else shows the offline toast.
		if(profile!=null && profile.getJsonObject().get("isonline").getAsInt()==1){ //进入聊天界面
			ChatSettingFragment mChatSettingFragment = new ChatSettingFragment();
			Bundle extras = new Bundle();
			extras.putString("mid", tomid);
			mChatSettingFragment.setArguments(extras);
			((ChildFragmentActivity)getActivity()).addFragmentBackstack(mChatSettingFragment, "chatsetting");
		}else{
		Toast.makeText(getActivity(), "当前用户不在线，无法和TA进行英语对练", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Relies on profile being non-null, which onClick checks before calling.
	 */
	protected void toQuanziList(String mid){
		QuanziListFragment mQuanziListFragment = new QuanziListFragment();
		Bundle extras = new Bundle();
		extras.putString("type", "wodequanzi");
		extras.putString("mid", profile.getMid());
		extras.putString("title", profile.getScreen_name()+"的圈子");
		mQuanziListFragment.setArguments(extras);
		((ChildFragmentActivity)getActivity()).addFragmentBackstack(mQuanziListFragment,"quanzilist");
	}
	
	//进入帖子列表
	protected void toTieziList(String mid){
		Bundle extras = new Bundle();
		extras.putString("mid",profile.getMid());
		extras.putString("type", "wodetiezi");
		extras.putString("name", profile.getScreen_name()+"的");
		
		PostListFragment mPostListFragment = new PostListFragment();
		mPostListFragment.setArguments(extras);
		((ChildFragmentActivity)getActivity()).addFragmentBackstack(mPostListFragment,null);
		
	}
	
	/**
	 * An empty viewer mid means no one is logged in, so the registration dialog is shown instead
	 * of sending a like.
	 */
	protected void toAwesome(String mid){
		if(InitHelper.getInstance().getMid().equals(""))
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		else{
			// An existing like is left as it is; there is no unlike path here.
			if(profile.getJsonObject().get("myawesome").getAsInt()==1) //已经赞过
			{}
			else{ //没有赞过可点赞
				HashMap<String, Object> mapPara = new HashMap<String, Object>();
				mapPara.put("mid", mid);
				mapPara.put("creator", InitHelper.getInstance().getMid());
				mapPara.put("type", "2");
				// The like targets the profile's own "id" field with type "2", with the viewer as
				// creator.
				mapPara.put("rela_id", profile.getJsonObject().get("id").getAsInt()+"");
				
				// The like is applied optimistically: the icon and count change right after the
				// task is queued, and this callback only undoes them when the response code is not
				// "200". For example, awesomes 5 becomes 6 on tap and goes back to 5 on failure.
				MyHandler.putTask(new Task(new InterfaceHandler() {
					@Override
					public void handMsg(Object... objs) {
						HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
						if(!mHttpResultSet.getCode().equals("200")){
							tv_awesome_key.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0,0,0);
							profile.getJsonObject().addProperty("myawesome", 0);
							profile.getJsonObject().addProperty("awesomes", profile.getJsonObject().get("awesomes").getAsInt()-1);
							tv_awesome.setText(profile.getJsonObject().get("awesomes").getAsInt()+"");
						}
					}
				}, Urls.postAwesome(), mapPara, Task.TYPE_POST_DATA_PARAMS,null));
				tv_awesome_key.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_checked,0,0,0);
				profile.getJsonObject().addProperty("myawesome", 1);
				profile.getJsonObject().addProperty("awesomes", profile.getJsonObject().get("awesomes").getAsInt()+1);
				tv_awesome.setText(profile.getJsonObject().get("awesomes").getAsInt()+"");
			}
			
		}
	}
	
	protected void jubaoProfile(){
		HashMap<String, Object> mapPara = new HashMap<String, Object>();
		// The report's extras field is a JSON string naming the table "profile" and the reported
		// member's mid, while mid is the reporter.
		JsonObject mJsonObject = new JsonObject();
		mJsonObject.addProperty("table", "profile");
		mJsonObject.addProperty("id", getArguments().getString("mid"));
		
		mapPara.put("mid", InitHelper.getInstance(getActivity()).getMid());
		mapPara.put("extras", mJsonObject.toString());
		MyHandler.putTask(new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objs) {
				HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
				// Only success is confirmed with a toast; a failed report shows nothing.
				if(mHttpResultSet.getCode().equals("200") && getActivity()!=null){
					Toast.makeText(getActivity(), "提交成功!", Toast.LENGTH_SHORT).show();
				}
			}
		}, Urls.postJubao(), mapPara, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity())));
	}
	
}
