/*
 * Shows the signed-in user's profile page and sends taps on its rows to other screens. It loads
 * the name, favourite count and avatar from a profile request, the point balance from a points
 * request, and the study topic from InitHelper. Both loaders run as MyHandler tasks whose
 * callbacks write straight into the views, so initialView must bind the views before addWodeTask
 * or addPointDataTask runs. Profile JSON is cached per URL in CacheManager and shown first, then
 * replaced by fresh data. Points are kept in InitHelper under "points" plus the user's mid, and
 * the host activity must be a ChildFragmentActivity because onCreate casts to it.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.PushMessageActivity;
import com.telvafen.main.R;
import com.telvafen.main.RegisterChooseActivity;
import com.telvafen.main.SetupActivity;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserProfileFragment extends Fragment implements View.OnClickListener {
	InitHelper initHelper;
	View layout_profile, layout_lianxi, layout_title,layout_xiaoxi, layout_dianping, layout_yaoqing, layout_zhuti, layout_shezhi,
			layout_pinglun;
	DisplayImageOptions options;
	Button btn_back;
	ImageView img_icon, img_gender;
	TextView tv_name, tv_shoucang, tv_pinglun, tv_zhuti, tv_quanbi_value,tv_index_quanbi, tv_xiaoxi_value;
	EditText et_screenname, et_email, et_topic, et_introc;
	CheckBox chk_tanchu;
	/**
	 * mid read at creation; addWodeTask and toZhuti treat an empty mid from InitHelper as not
	 * signed in.
	 */
	String mid="";
	/**
	 * InitHelper key holding the checkbox state as "1" or "0"; initialView checks the box for any
	 * stored value other than "0".
	 */
	public static final String KEY_TANCHU = "chk_tanchu";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper = InitHelper.getInstance(getActivity());
		// Avatar options: a round default icon shows while loading, for an empty URI and on
		// failure; images are cached in memory and on disc, drawn with a corner radius of 360dp
		// converted to pixels, and decoded as RGB_565.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon_round).showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round).cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(new Utils(getActivity()).dip2px(360))).bitmapConfig(Bitmap.Config.RGB_565).build();
		mid = initHelper.getMid();
		// Any activity result delivered to the host, such as the return from
		// RegisterChooseActivity started in onClick, reloads the profile.
		addResultSetCallback();
	}

	/**
	 * 页面切换后，若登录用户已变化则重新获取个人数据
	 */
	protected void pagechange(){
		((HomePage)getActivity()).addViewPagerChangeListener(new HomePage.PageChangeListener() {
			
			@Override
			public void pageChanged(int position) {
				if (!mid.equals(InitHelper.getInstance().getMid())) {
					addWodeTask();
					mid = InitHelper.getInstance().getMid();
				}
			}
		},"3");
	}

	protected void addResultSetCallback() {
		((ChildFragmentActivity) getActivity()).addActivityResultCallback(new ChildFragmentActivity.ActivityResultCallback() {

			@Override
			public void activityResultBack(int req, int resultcode, Intent intent) {
				// Request and result codes are not checked, so every result reloads; if still no
				// mid, this shows the registration dialog again.
				addWodeTask();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_me, null);
		initialView(view);
		// Both requests are queued only after initialView, because their callbacks write into the
		// views it binds.
		addWodeTask();
		addPointDataTask();
		return view;
	}

	protected void initialView(View view) {
		layout_title = view.findViewById(R.id.layout_title);
		img_icon = (ImageView) view.findViewById(R.id.img);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.wode));
		btn_back.setOnClickListener(this);
		layout_profile = view.findViewById(R.id.layout_profile);
		layout_profile.setOnClickListener(this);
		layout_xiaoxi = view.findViewById(R.id.layout_xiaoxi);
		layout_xiaoxi.setOnClickListener(this);
		

		layout_dianping = view.findViewById(R.id.layout_dianping);
		layout_dianping.setOnClickListener(this);
		layout_yaoqing = view.findViewById(R.id.layout_yaoqing);
		layout_yaoqing.setOnClickListener(this);
		layout_pinglun = view.findViewById(R.id.layout_pinglun);
		layout_pinglun.setOnClickListener(this);
		layout_zhuti = view.findViewById(R.id.layout_zhuti);
		layout_zhuti.setOnClickListener(this);
		layout_shezhi = view.findViewById(R.id.layout_shezhi);
		layout_shezhi.setOnClickListener(this);
		layout_lianxi = view.findViewById(R.id.layout_lianxi);
		layout_lianxi.setOnClickListener(this);
		tv_shoucang = (TextView) view.findViewById(R.id.tv_shoucang_value);
		tv_pinglun = (TextView) view.findViewById(R.id.tv_pinglun_value);
		tv_zhuti = (TextView) view.findViewById(R.id.tv_zhuti_value);
		tv_quanbi_value = (TextView) view.findViewById(R.id.tv_quanbi_value);
		tv_index_quanbi = (TextView) view.findViewById(R.id.tv_index_quanbi);
		tv_index_quanbi.setOnClickListener(this);
		tv_xiaoxi_value = (TextView) view.findViewById(R.id.tv_xiaoxi_value);
		// Shows this user's last stored points until addPointDataTask returns; an empty stored
		// value shows 0.
		tv_quanbi_value.setText(InitHelper.getInstance().get("points"+initHelper.getMid()).equals("")?"0":InitHelper.getInstance().get("points"+initHelper.getMid()));
		chk_tanchu = (CheckBox) view.findViewById(R.id.chk_tanchu);		
		// The listener is attached before setChecked below, so checking the box here also fires it
		// and rewrites the stored value.
		chk_tanchu.setOnCheckedChangeListener(checkedChangeListener);
		if (initHelper.get(KEY_TANCHU).equals("0"))
			chk_tanchu.setChecked(false);
		else
			chk_tanchu.setChecked(true);

	}

	/**
	 * Saves the checkbox as "1" when checked and "0" when not, under KEY_TANCHU.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener =new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				initHelper.put(KEY_TANCHU, "1");
			}else
				initHelper.put(KEY_TANCHU, "0");
			
		}
	};

	protected void addPointDataTask(){
		MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				// objs[0] is the response body; only a present, non-null points field updates the
				// view and the stored per-user value, so a missing field leaves the stored number
				// showing.
				JsonParseUtils jsutil = new JsonParseUtils(objs[0].toString());
				JsonObject object = jsutil.getJsonObject();
				if (object.has("points") && !object.get("points").isJsonNull()) {
					tv_quanbi_value.setText(object.get("points").getAsInt()+"");
					InitHelper.getInstance().put("points"+initHelper.getMid(), object.get("points").getAsInt()+"");
				}
			}
		}, Urls.getTotalPoint(InitHelper.getInstance(getActivity()).getMid()), null, Task.TYPE_GET_STRING_NOCACHE, null));
	}

	protected void addWodeTask() {
		// With no mid nothing is requested and the registration dialog is shown instead.
		if (InitHelper.getInstance(getActivity()).getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		}else{
			final String urls = Urls.getWode(InitHelper.getInstance().getMid());
			// Cached body for this exact URL, or empty; a cached body containing mid is shown at
			// once so the page is filled while the request runs.
			final String cache = (CacheManager.getInstance(getActivity())).get(urls);
			if (!cache.equals("") && (new JsonParseUtils(cache)).hasKey("mid")) {
				JsonObject object = (new JsonParseUtils(cache)).getJsonObject();
				setValue(object);
				
			}
			// The request always runs, even after the cache was shown; the loading dialog is
			// passed only when there was no cache, so a cached page refreshes without one.
			MyHandler.putTask(new Task(new InterfaceHandler() {
				
				@Override
				public void handMsg(Object... objs) {
					JsonParseUtils jsutil = new JsonParseUtils(objs[0].toString());
					JsonObject object = jsutil.getJsonObject();
					// The getActivity() check drops responses that arrive after the fragment is
					// detached; only a body with mid overwrites the views and the cache.
					if (object.has("mid") && getActivity() != null) {
						setValue(object);
						CacheManager.getInstance(getActivity()).putStringCache(urls, objs[0].toString());
					}
				}
			}, urls,null,Task.TYPE_GET_STRING_NOCACHE,(cache.equals("")?MyDialog.getInstance().getDialog(getActivity()):null)));
		}
		
		

	}

	/**
	 * Needs screen_name, shoucang and icon_url in the object; the topic title comes from
	 * InitHelper, not the response. Storing the object as layout_profile's tag is what lets
	 * onClick open the user's own profile.
	 */
	protected void setValue(JsonObject object) {
		tv_name.setText(object.get("screen_name").getAsString());
		tv_shoucang.setText(object.get("shoucang").getAsString());
		layout_profile.setTag(object);
		ImageLoader.getInstance().displayImage(object.get("icon_url").getAsString(), img_icon, options);
		tv_zhuti.setText(InitHelper.getInstance(getActivity()).getTopicTitle());
	}

	protected void getPushMessage() {
		if (!InitHelper.getInstance(getActivity()).getMid().equals(""))
			MyHandler.putTask(new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... objs) {
					JsonParseUtils jsUtil = new JsonParseUtils(objs[0].toString());
					JsonObject object = jsUtil.getJsonObject();
					if (object.has("counts")) {
						int count = object.get("counts").getAsInt();
						tv_xiaoxi_value.setText(count + "");
						
					}
				}
			}, Urls.getPushmessageCount(InitHelper.getInstance(getActivity()).getMid()), null, Task.TYPE_GET_STRING_NOCACHE, null));
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id; an id with no branch does nothing.
		int id = view.getId();
		if (id == R.id.btn_back) {
			getActivity().onBackPressed();
		} else if (id == R.id.layout_profile) {
			// A null tag means setValue has not run yet, so the tap opens registration with
			// request code 1, and its result reloads the page through the callback from
			// addResultSetCallback.
			if (view.getTag() != null) {
				JsonObject object = (JsonObject) view.getTag();
				Intent mIntent = new Intent(getActivity(), ChildFragmentActivity.class);
				mIntent.putExtra("classname", ShowProfileFragment.class.getName());
				mIntent.putExtra("mid", object.get("mid").getAsString());
				mIntent.putExtra("screen_name", object.get("screen_name").getAsString());
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent(getActivity(), RegisterChooseActivity.class);
				((ChildFragmentActivity)getActivity()).startActivityForResult(mIntent, 1);
			}
		} else if (id == R.id.layout_xiaoxi) {
			toXiaoxi();
		} else if (id == R.id.layout_dianping) {
			toDianping();
		} else if (id == R.id.layout_yaoqing) {
			promotionPlan();
		} else if (id == R.id.layout_zhuti) {
			toZhuti();
		} else if (id == R.id.layout_shezhi) {
			toShezhi();
		}else if (id == R.id.tv_index_quanbi) {
			toPointList();
		}else if (id == R.id.layout_lianxi) {
			toLianxi();
		}
	}

	protected void toLianxi() {
		// Pushes the message list onto the host's back stack under the tag "messagelist" rather
		// than starting a new activity.
		MessageListFragment mf = new MessageListFragment();
		((ChildFragmentActivity) getActivity()).addFragmentBackstack(mf, "messagelist");
		
	}

	protected void toXiaoxi(){
		Intent intent = new Intent(getActivity(), PushMessageActivity.class);
		startActivity(intent);
	}
	protected void promotionPlan() {
		// Opens the system share chooser with the invitation text as plain text.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.yaoqinghuayu));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "分享给好友"));
	}

	protected void toDianping() {
		Uri uri;
		try {
			 
			// Opens the store page for package com.telvafen.main; if no app handles the market:
			// scheme, startActivity throws and a toast is shown instead.
			uri = Uri.parse("market://details?id=com.telvafen.main");
			 Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "No market found on your device",Toast.LENGTH_SHORT).show();
		}
	}

	protected void toPointList() {
		Intent intent = new Intent(getActivity(), ChildFragmentActivity.class);
		intent.putExtra("classname", PointListFragment.class.getName());
		startActivity(intent);
	}

	protected void toZhuti() {
		// Changing the topic needs a signed-in user.
		if (InitHelper.getInstance().getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		}else{
			final List<String> strings = new ArrayList<String>();
		strings.add("雅思考试口语");
		strings.add("托福考试口语");
		strings.add("商务英语口语");
		strings.add("日常英语口语");
		MyDialog.getInstance().getListDialog(getActivity(), strings, "更改学习主题", new MyDialog.MyDialogCallback() {
			
			@Override
			public void onItemClick(int position, Object object) {
				// List position maps to a server topic id: 0 to "2", 1 to "3", 2 to "6", 3 to "5";
				// for example, tapping the third entry sends topicid "6" with that entry's label
				// as the title.
				String topicid = "";
				if (position == 0) {
					topicid = "2";
				}else if(position == 1){
					topicid = "3";
				}
				else if(position == 2){
					topicid = "6";
				}
				else if(position == 3){
					topicid = "5";
				}
				toChangeTopicTask(topicid,strings.get(position));
			}
		}, null);
		}
	}
	/**
	 * Posts mid and topicid; the id and title are stored in InitHelper and the label is refreshed
	 * only when the code is "200", so a refused change leaves the local topic as it was.
	 */
	protected void toChangeTopicTask(final String topicid,final String topictitle){
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("mid", InitHelper.getInstance(getActivity()).getMid());
		params.put("topicid", topicid);
		Task task = new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				HttpResultSet rs = JsonUtils.getPosterResult(objs[0].toString());
				// A null result or a detached fragment drops the response without any message.
				if (rs != null && getActivity() !=null) {
					if (rs.getCode().equals("200")) {
						InitHelper.getInstance(getActivity()).put(InitHelper.TOPICID, topicid);
						InitHelper.getInstance(getActivity()).put(InitHelper.TOPICTITLE, topictitle);
						tv_zhuti.setText(InitHelper.getInstance(getActivity()).getTopicTitle());
					}else{
						Toast.makeText(getActivity(), "更新学习主题失败，请重试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, Urls.postLike(), params, Task.TYPE_POST_DATA_PARAMS, MyDialog.getInstance().getSimpleDialog(getActivity()));
		MyHandler.putTask(task);
	}
	protected void toUserList(String type) {
		Intent intent = new Intent(getActivity(), ChildFragmentActivity.class);
		intent.putExtra("classname", UsersListFragment.class.getName());
		intent.putExtra("type", type);
		startActivity(intent);
	}

	protected void toShezhi() {
		Intent mIntent = new Intent(getActivity(), SetupActivity.class);
		startActivity(mIntent);
	}

	protected void toShoucangList() {
		Intent intent = new Intent(getActivity(), ChildFragmentActivity.class);
		intent.putExtra("classname", PostListFragment.class.getName());
		intent.putExtra("type", "shoucang");
		intent.putExtra("title", getString(R.string.wodeshoucang));
		startActivity(intent);
	}

	protected void toMyQuanzi() {
		Intent intent = new Intent(getActivity(), ChildFragmentActivity.class);
		intent.putExtra("classname", QuanziListFragment.class.getName());
		intent.putExtra("type", "wodequanzi");
		intent.putExtra("title", getString(R.string.wodequanzi));
		startActivity(intent);
	}
	
	/**
	 * The lifecycle hooks only log; reloading happens in onCreateView and in the activity-result
	 * callback.
	 */
	@Override
	public void onPause() {
		super.onPause();
		InfoPrinter.printLog("userprofile fragment onPause");
	}
	@Override
	public void onResume() {
		super.onResume();
		InfoPrinter.printLog("userprofile fragment onResume");
		
	}
}
