/*
 * Shows one circle's detail screen, identified by the "quanid" argument, which every request and
 * navigation here reads. The detail is shown first from the cache and then from the network, both
 * through setValueForQuanziDetail. That method fills the header texts, icon and posts list, and
 * sets the action button and options to match the current user's relation to the circle. The
 * member grid is fetched separately and stays hidden until a non-empty member array arrives.
 * Option labels in strings_options feed both the "more" dialog and its dispatch, while the action
 * button's tag decides what a tap does.
 */
package com.telvafen.fragments;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.PointType;
import com.example.mmode.Quanzi;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.HotPostAdapter;
import com.example.push_adapter.QuanziUserAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment's own handMsg is empty; each request gets its own anonymous handler that receives
 * the response text as its first argument.
 */
public class QuanziDetailFragment extends Fragment implements InterfaceHandler,View.OnClickListener{
	TextView tv_name,tv_xuanyan,tv_quanzhu;
	ListView listview_tiezi;
	Button btn_back;
	InitHelper initHelper;
	ImageView img_icon;
	ImageButton ibtn_action,ibtn_next;
	Quanzi quanzi;
	HotPostAdapter hotPostAdapter;
	QuanziUserAdapter quanziUserAdapter;
	TextView tv_tiezi_title,tv_users_title;
	GridView gridView;
	View view_quanziUsers;/**整个圈子成员view **/
	/**
	 * Shared by reference with hotPostAdapter, so it is cleared and refilled in place and then
	 * notifyDataSetChanged is called; assigning a new list would leave the adapter on the old one.
	 */
	List<JsonObject> mList_tiezi = new ArrayList<JsonObject>();
	/**
	 * Shared by reference with quanziUserAdapter in the same way as mList_tiezi.
	 */
	List<JsonObject> mList_users = new ArrayList<JsonObject>();/**圈子成员数组 **/
	/**
	 * Labels for the "more" dialog, in display order. showMoreOptions maps a picked label back to
	 * an action by comparing it with the same string resources, so each label must be unique.
	 */
	List<String> strings_options = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreateView calls addQuanziDetailTask, which needs initHelper.getMid()
		// to build the detail URL.
		initHelper = InitHelper.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.layout_quanzidetail, null);
		// initialView must run before addQuanziDetailTask, because a cache hit calls
		// setValueForQuanziDetail at once and writes to these views and hotPostAdapter. Likewise
		// initialQuanziUserView must run before addQuanziUsersTask, since its callback uses
		// gridView and quanziUserAdapter.
		initialView(fragment);
		addQuanziDetailTask();
		initialQuanziUserView(fragment);
		addQuanziUsersTask();
		return fragment;
	}
	
	protected void initialView(View fragment) {
		tv_name = (TextView) fragment.findViewById(R.id.tv_name);
		btn_back = (Button) fragment.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_quanzhu = (TextView) fragment.findViewById(R.id.tv_creator_value);
		tv_xuanyan = (TextView) fragment.findViewById(R.id.tv_xuanyan_value);
		listview_tiezi = (ListView) fragment.findViewById(R.id.listview_tiezi);
		tv_tiezi_title = (TextView) fragment.findViewById(R.id.tv_tiezi_title);
		tv_users_title = (TextView) fragment.findViewById(R.id.tv_users_title);
		img_icon = (ImageView) fragment.findViewById(R.id.img_icon);
		
		ibtn_action = (ImageButton) fragment.findViewById(R.id.ibtn_action);
		// An empty tag matches neither "fatie" nor "jiaru" in onClick, so the button does nothing
		// until a loaded detail sets its tag.
		ibtn_action.setTag("");
		ibtn_action.setOnClickListener(this);
		
		ibtn_next = (ImageButton) fragment.findViewById(R.id.ibtn_next);
		ibtn_next.setVisibility(View.VISIBLE);// 右上角的更多按钮
		ibtn_next.setImageResource(R.drawable.ic_more);
		ibtn_next.setOnClickListener(this);
		
		tv_tiezi_title.setOnClickListener(this);
		tv_users_title.setOnClickListener(this);
		
		btn_back.setText("");
		hotPostAdapter = new HotPostAdapter(mList_tiezi, getActivity());
		listview_tiezi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A position at or beyond the current list size is ignored, so a click cannot
				// index past the posts.
				if (mList_tiezi == null || (mList_tiezi.size()<=arg2))return;
				Bundle bundle = new Bundle();
				// The post id is read as an int and then turned into a string, so each post's "id"
				// must be numeric and "title" must be present.
				bundle.putString("postid", mList_tiezi.get(arg2).get("id").getAsInt()+ "");
				bundle.putString("title", mList_tiezi.get(arg2).get("title").getAsString());
				PostDetailFragment postDetailFragment = new PostDetailFragment();
				postDetailFragment.setArguments(bundle);
				((ChildFragmentActivity) getActivity()).addFragmentBackstack(postDetailFragment,"postdetail");
			}
		});
		listview_tiezi.setAdapter(hotPostAdapter);
	}
	
	protected void initialQuanziUserView(View fragment) {
		// The grid lives inside this container, and the container's visibility shows or hides the
		// whole member section.
		view_quanziUsers = fragment.findViewById(R.id.layout_quanziusers);
		gridView = (GridView) view_quanziUsers.findViewById(R.id.gridview_users);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The user entry must carry "screen_name" and "mid", both passed on to the profile
				// screen.
				JsonObject object_user = mList_users.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("screen_name", object_user.get("screen_name").getAsString());
				bundle.putString("mid", object_user.get("mid").getAsString());//传进要展示的用户资料mid
				ShowProfileFragment showProfileFragment = new ShowProfileFragment();
				showProfileFragment.setArguments(bundle);
				((ChildFragmentActivity) getActivity()).addFragmentBackstack(showProfileFragment,ShowProfileFragment.class.getName());
			}
		});
		// 65dp matches the item width that QuanziUsersChanged uses when sizing the grid.
		gridView.setColumnWidth(new Utils(getActivity()).dip2px(65.0F));
		quanziUserAdapter = new QuanziUserAdapter(getActivity(), mList_users);
		gridView.setAdapter(quanziUserAdapter);
		//最初隐藏下面的圈子用户显示
		view_quanziUsers.setVisibility(View.GONE);
	}
	
	// 获取圈子的用户列表显示出来
	protected void addQuanziUsersTask() {
		Task task = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... arg0) {
				String json = arg0[0].toString();
				JsonElement element = new JsonParser().parse(json);
				// A response that is not an array, or an empty array, changes nothing, so the
				// member section stays hidden.
				if (element.isJsonArray()&& element.getAsJsonArray().size() > 0) {
					// Without an activity, QuanziUsersChanged could not convert dp to pixels, so
					// the result is dropped.
					if (getActivity() == null)return;
					JsonArray jsonArray = element.getAsJsonArray();
					// Clearing first means a repeated response replaces the members rather than
					// adding to them.
					mList_users.clear();
					for (int i = 0; i < jsonArray.size(); i++) {
						mList_users.add(jsonArray.get(i).getAsJsonObject());
					}
					QuanziUsersChanged();//圈子成员变更要处理画面
				}
			}
		}, Urls.getQuanziUsers(getArguments().getString("quanid"), "1"), null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}
	
	//圈子成员变更,处理画面
	protected void QuanziUsersChanged() {
		// The grid is sized so n columns of 65dp plus 10dp between neighbours fit side by side.
		// For example, 4 members at 2 pixels per dp give 4*130 + 3*20 = 580 px wide and 200 px
		// high.
		int height_pixel = new Utils().dip2px(100.0F, getActivity());// 高度pixel
		int width_pixel_item = new Utils().dip2px(65.0F, getActivity());// 宽度pixel
		int width_pixel_total = quanziUserAdapter.getCount() * width_pixel_item 
				+ new Utils().dip2px(10.0F, getActivity()) * (quanziUserAdapter.getCount() - 1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width_pixel_total, height_pixel);
		gridView.setLayoutParams(layoutParams);
		quanziUserAdapter.notifyDataSetChanged();
		// This is the only place the member section becomes visible.
		view_quanziUsers.setVisibility(View.VISIBLE);
	}
	
	protected void addQuanziDetailTask(){
		String quanziid = getArguments().getString("quanid");
		final String urlString = Urls.getQuanziDetail(quanziid, initHelper.getMid());
		// The cache is keyed by the full detail URL, which includes the user's mid, so each user
		// has separate entries. An empty string means there is nothing to show yet.
		String result = CacheManager.getInstance(getActivity()).get(urlString);
		if (!result.equals("")) {
			/** 处理从服务端获取的上次缓存的数据 **/
			setValueForQuanziDetail(result);
		}
		Task task = new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... objects) {
				// setValueForQuanziDetail clears the posts before appending an accepted detail, so
				// posts already shown from the cache do not appear twice once the server result
				// arrives.
				setValueForQuanziDetail(objects[0].toString());
				if (objects[0].equals(""))return;
				// The raw server text is stored under the same URL that the lookup above reads on
				// the next open.
				CacheManager.getInstance(getActivity()).putStringCache(urlString,objects[0].toString());
			}
		}, Urls.getQuanziDetail(quanziid, initHelper.getMid()),null,Task.TYPE_GET_STRING_NOCACHE,(result.equals("")?MyDialog.getInstance().getDialog(getActivity()):null));
		MyHandler.putTask(task);
	}
	
	//////////////设置服务端获取的数据//////////////
	protected void setValueForQuanziDetail(String result) {
		JsonObject jsonObject = new JsonParseUtils(result).getJsonObject();
		// Returning here keeps the options and posts already shown; before any load the options
		// are empty, which showMoreOptions treats as "nothing loaded" and ignores.
		if (jsonObject.isJsonNull()||getActivity() == null) return;
		// A payload without "id" is not treated as a detail and leaves the shown state untouched.
		if (!jsonObject.has("id"))return;
		// The options and posts are rebuilt on every accepted detail. The cache pass and the
		// network pass therefore produce one list, not two concatenated ones.
		strings_options.clear();
		mList_tiezi.clear();
		quanzi = new Quanzi(jsonObject);
		tv_name.setText(quanzi.getName());
		tv_xuanyan.setText(quanzi.getXuanyan());
		// The creator field shows "screen_name" from the detail object, or stays empty when there
		// is no object.
		tv_quanzhu.setText(quanzi.getJsonObject() == null ? ("")
				: quanzi.getJsonObject().get("screen_name").getAsString());
		// 图片
		if (getActivity() != null) ((ChildFragmentActivity) getActivity()).loadRoundImage(quanzi.getQuanziIconUrl(),img_icon);
		// 帖子列表
		JsonElement jsonElement_posts = quanzi.getJsonObject().get("posts");
		if (jsonElement_posts != null && jsonElement_posts.isJsonArray()) {
			JsonArray jsonArray = jsonElement_posts.getAsJsonArray();
			for (int i = 0; i < jsonArray.size(); i++) {
				mList_tiezi.add(jsonArray.get(i).getAsJsonObject());
			}
			// This is called only when a posts array is present, after the list has been refilled.
			Utils.setHeight(hotPostAdapter, listview_tiezi, 10, getActivity());
		}
		hotPostAdapter.notifyDataSetChanged();
		
		/**按钮**/
		ibtn_action.setVisibility(View.VISIBLE);
		// Three cases. The creator gets publish, edit and delete with a publish button. A "users"
		// value of 0 means not joined and offers join. Otherwise the user is a joined member who
		// gets publish when addpost is 1 or they are the creator, plus quit. Report is always
		// added last; for example, a member with addpost 0 gets [quit, report] and no button.
		if (quanzi!=null && InitHelper.getInstance(getActivity()).getMid().equals(quanzi.getCreateUserMid())) {// 如果恰好是自己创建的
			strings_options.add(getString(R.string.fabutiezi));
			strings_options.add(getString(R.string.xiugaiquanzi));
			strings_options.add(getString(R.string.shanchuquanzi));
			ibtn_action.setImageResource(R.drawable.ic_publish_post);
			// onClick reads this tag to choose between publishing and joining.
			ibtn_action.setTag("fatie");
		}else if (quanzi.getJsonObject().get("users").getAsInt() == 0) {// 如果是没有加入
			strings_options.add(getString(R.string.jiaruquanzi));
			ibtn_action.setImageResource(R.drawable.ic_attend_quanzi);
			ibtn_action.setTag("jiaru");
		} else {// 如果已经加入了
			if (quanzi.getAddpost() == 1|| quanzi.getCreateUserMid().equals(initHelper.getMid())) {// 如果可以直接发帖
				strings_options.add(getString(R.string.fabutiezi));
				ibtn_action.setImageResource(R.drawable.ic_publish_post);
				ibtn_action.setTag("fatie");
			}else ibtn_action.setVisibility(View.GONE);//不能发帖
			strings_options.add(getString(R.string.tuichuquanzi));
		}
		strings_options.add(getString(R.string.jubaoquanzi));
		// Both counts must be present as numbers; the headers read, for example, the posts label
		// followed by "(12)".
		int postcount = quanzi.getJsonObject().get("postcount").getAsInt();
		int quanusers = quanzi.getJsonObject().get("quanusers").getAsInt();
		tv_tiezi_title.setText(getString(R.string.quanzirementie)+"("+postcount+")");
		tv_users_title.setText(getString(R.string.quanzichengyuan)+"("+quanusers+")");
	}

	/**
	 * Unused; responses arrive through the per-request anonymous handlers.
	 */
	@Override
	public void handMsg(Object... objects) {
	}

	//////////////////////public option to Quanzi//////////////////////////////
	protected void shanchuQuanzi() {
		final HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("mid", InitHelper.getInstance(getActivity()).getMid());
		hashMap.put("id", getArguments().getString("quanid").toString());
		MyHandler.putTask(new Task(new InterfaceHandler() {
			@Override
			public void handMsg(Object... arg0) {
				HttpResultSet mHttpResultSet = new HttpResultSet(arg0[0].toString());
				// Only code "200" shows a toast; other codes are silent, and the screen is left
				// unchanged either way.
				if (mHttpResultSet.getCode().equals("200")&& getActivity() != null) {
					Toast.makeText(getActivity(), "圈子删除成功!",Toast.LENGTH_SHORT).show();
				}
			}
		}, Urls.postDeleteQuanzi(), hashMap, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity())));
	}

	protected void jubaoQuanzi() {
		// An empty mid means no signed-in user, so the registration dialog is shown instead of
		// sending the request; jiaruQuanzi, tuichuQuanzi and toAddPosts follow the same rule.
		if (initHelper.getMid().equals(""))
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		else {
			final HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("mid", InitHelper.getInstance(getActivity()).getMid());
			JsonObject jsonExtras = new JsonObject();
			jsonExtras.addProperty("table", "quanzi");
			jsonExtras.addProperty("id", getArguments().getString("quanid"));
			// The target is described as a JSON string naming table "quanzi" and the circle id,
			// sent as one "extras" parameter.
			hashMap.put("extras", jsonExtras.toString());
			MyHandler.putTask(new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... arg0) {
					HttpResultSet mHttpResultSet = new HttpResultSet(arg0[0].toString());
					if (mHttpResultSet.getCode().equals("200")&& getActivity()!=null) {
						Toast.makeText(getActivity(), "举报圈子成功!",Toast.LENGTH_SHORT).show();
					}
				}
			}, Urls.postJubao(), hashMap, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity())));

		}
	}

	protected void xiugaiQuanzi() {
		CreateQuanziFragment createQuanziFragment = new CreateQuanziFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", "xiugai");
		// The whole detail JSON is handed to the edit screen. This option only appears after a
		// detail has loaded, so quanzi is set by then.
		bundle.putString("quanzi", quanzi.getJsonObject().toString());
		createQuanziFragment.setArguments(bundle);
		((ChildFragmentActivity) getActivity()).addFragmentBackstack(createQuanziFragment,"createquanzi");
	}

	protected void jiaruQuanzi() {
		if (initHelper.getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		} else {
			final HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("mid", InitHelper.getInstance().getMid());
			hashMap.put("quanid", getArguments().getString("quanid"));
			hashMap.put("status", "1");
			MyHandler.putTask(new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... arg0) {
					HttpResultSet mHttpResultSet = new HttpResultSet(arg0[0].toString());
					if (mHttpResultSet.getCode().equals("200") && getActivity()!=null) {
						Toast.makeText(getActivity(), "加入圈子成功!", Toast.LENGTH_SHORT).show();
						// 加入圈子加积分
						new PointHandler(getActivity()).addPoint(PointType.ATTEND_QUANZI);
						//图标变化为"发表"或隐藏
						if (quanzi.getAddpost() == 1) {
							ibtn_action.setImageResource(R.drawable.ic_fatie);
							ibtn_action.setTag("fatie");
						} else ibtn_action.setVisibility(View.GONE);
						strings_options.clear();
						if (quanzi.getAddpost() == 1) strings_options.add(getString(R.string.fabutiezi));
						strings_options.add(getString(R.string.tuichuquanzi));
						strings_options.add(getString(R.string.jubaoquanzi));
					}
				}
			}, Urls.postAddUserInQuanzi(), hashMap, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity())));
		}
	}

	protected void tuichuQuanzi() {
		if (initHelper.getMid().equals(""))
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		else {
			final HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("mid", InitHelper.getInstance().getMid());
			hashMap.put("quanid", getArguments().getString("quanid"));
			MyHandler.putTask(new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... arg0) {
					HttpResultSet mHttpResultSet = new HttpResultSet(arg0[0].toString());
					// On success only a toast is shown; the button and options keep their current
					// state until the next detail load rebuilds them.
					if (mHttpResultSet.getCode().equals("200")&& getActivity() != null) {
						Toast.makeText(getActivity(), "退出圈子成功!",Toast.LENGTH_SHORT).show();
					}
				}
			}, Urls.postRemoveUserInQuanzi(), hashMap, Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity())));
		}
	}
	
	/**弹出更多选项列表,按所选文字执行对应操作**/
	protected void showMoreOptions() {
		// The list is empty before the first accepted detail, so the dialog is not opened then.
		if (strings_options.size() == 0) return ;// 加载出错就不管
		MyDialog.getInstance().getListDialog(getActivity(), strings_options,"选择操作项", new MyDialog.MyDialogCallback() {
			@Override
			public void onItemClick(int item, Object object) {
				// The list dialog is dismissed before the picked action runs, since some actions
				// open their own dialog.
				MyDialog.getInstance().dismissDialog();
				// The label is matched against the same resources used to build the list, so this
				// dispatch stays consistent with setValueForQuanziDetail and jiaruQuanzi.
				String item_option = strings_options.get(item);
				if (item_option.equals(getString(R.string.fabutiezi))) {// 直接发表贴子
					toAddPosts();
				} else if (item_option.equals(getString(R.string.shanchuquanzi))) {// 删除圈子
					shanchuQuanzi();
				} else if (item_option.equals(getString(R.string.jiaruquanzi))) {// 加入圈子
					jiaruQuanzi();
				} else if (item_option.equals(getString(R.string.jubaoquanzi))) {// 举报
					jubaoQuanzi();
				} else if (item_option.equals(getString(R.string.tuichuquanzi))) {// 退出圈子
					tuichuQuanzi();
				} else if (item_option.equals(getString(R.string.xiugaiquanzi))) {// 修改圈子
					xiugaiQuanzi();
				}
			}
		}, null);
	}
	
	protected void toAddPosts() {// 发表贴子
		if (initHelper.getMid().equals(""))
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		else {
			Bundle bundle = new Bundle();
			// The new post screen gets only the circle id from this fragment's arguments.
			bundle.putString("quanid", getArguments().getString("quanid"));
			AddPostFragment addPostFragment = new AddPostFragment();
			addPostFragment.setArguments(bundle);
			((ChildFragmentActivity) getActivity()).addFragmentBackstack(addPostFragment, null);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_tiezi_title) {// 贴子列表页面
			// Clicks on the header before a detail loads are ignored, because the bundle is built
			// from quanzi.
			if (quanzi == null) return;
			Bundle bundle = new Bundle();
			bundle.putString("quanid", quanzi.getId() + "");
			bundle.putString("name", quanzi.getName());
			bundle.putInt("addpost", quanzi.getAddpost());
			// The posts list receives addpost and the creator mid, so it can apply its own
			// publishing rules.
			bundle.putString("createusermid",quanzi.getCreateUserMid());
			PostListFragment postListFragment = new PostListFragment();
			postListFragment.setArguments(bundle);
			((ChildFragmentActivity) getActivity()).addFragmentBackstack(postListFragment, null);
		} else if (v.getId() == R.id.btn_back) {
			((ChildFragmentActivity) getActivity()).onBackPressed();
		} else if (v.getId() == R.id.ibtn_next) { // 更多选项
			showMoreOptions();
		} else if (v.getId() == R.id.tv_users_title) {// 进入该圈子的所有用户
			if (quanzi == null) return;
			UsersListFragment usersListFragment = new UsersListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("type", "quanziusers");
			bundle.putString("quanid", quanzi.getId() + "");
			bundle.putString("createusermid", quanzi.getCreateUserMid());
			usersListFragment.setArguments(bundle);
			((ChildFragmentActivity) getActivity()).addFragmentBackstack(usersListFragment, getTag());
		} else if (v.getId() == R.id.ibtn_action) {// 下方的一个按钮
			// The tag is never null after initialView, but an empty tag falls through both checks
			// and does nothing.
			if (v.getTag() == null) return;
			if (v.getTag().equals("fatie")) {// 发布帖子
				toAddPosts();
			} else if (v.getTag().equals("jiaru")) {// 加入圈子
				jiaruQuanzi();
			}
		}
	}
}
