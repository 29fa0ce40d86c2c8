/*
 * Home feed screen: it fills a pull-to-refresh list from a cached or freshly fetched JSON array,
 * shows a footer grid of users that is reloaded after each non-empty feed load, and sends taps on
 * rows, grid cells and a slide-down menu to other screens. Feed data comes from a queued Task or
 * from the string cache and goes into handMsg, which replaces maps, notifies adapter and writes
 * the raw string back to the cache under urlString. The initial load and the refresh listener both
 * use urlString, so they cache under the same key. The footer grid adapter is built on
 * mWelcomeUsers, which only a non-empty response replaces.
 */
package com.telvafen.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.ListViewOnScrollListener;
import com.example.myclass.MyDialog;
import com.example.push_adapter.Newmainadapter;
import com.example.push_adapter.WelcomeUserAdapter;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvafen.fragments.HelianListFragment;
import com.telvafen.fragments.PostDetailFragment;
import com.telvafen.fragments.QuanziListFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.fragments.UserProfileFragment;
import com.solbefen.base.MyReceiverHandler;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PushMessageHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and as the InterfaceHandler that receives the
 * initial feed load.
 */
public class NewMainActivity extends Activity implements View.OnClickListener,
		InterfaceHandler {
	Button btn_home, btn_back;
	ImageButton btn_menu, btn_message;
	PullToRefreshListView listView;
	Context context;
	Newmainadapter adapter;
	/**
	 * Feed rows, one JsonObject per array element. The list adapter is built on this same list, so
	 * it is cleared and refilled in place and never reassigned.
	 */
	List<JsonObject> maps = new ArrayList<JsonObject>();
	/**
	 * Users shown in the footer grid. The grid adapter is built on this list, and a grid tap reads
	 * it directly by grid position.
	 */
	List<Profile> mWelcomeUsers = new ArrayList<Profile>();
	PushMessageHandler pushMessageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.newmainlayout);
		// initView must run first, because addTask can call handMsg at once with cached data, and
		// that needs adapter, gridView and the footer view already created.
		initView();
		addTask();
		addPushMsgTask();
		pushMessageHandler = PushMessageHandler
									.getInstance(context);
	}

	/**
	 * Feed URL last built by addTask or the refresh listener; handMsg writes the cache under this
	 * key.
	 */
	String urlString = "";

	protected void addTask() {
		urlString = Urls.getNewLoading(InitHelper.getInstance(context).getMid(),
				InitHelper.getInstance(context).getTopicid(), "4");
		// Load from the network only when nothing is cached yet
		if (CacheManager.getInstance(context).getStringCache(urlString)
				.equals("")) {
			// Passing this as the handler sends the downloaded string to this activity's handMsg.
			Task task = new Task(this, urlString, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog
					.getInstance().getDialog(this, "拼命加载中"));
			MyHandler.putTask(task);
		} else {
			// On a cache hit the stored string goes straight into handMsg, with two empty extra
			// arguments because handMsg reads objs[2].
			handMsg(
					CacheManager.getInstance(context).get(urlString),
					"", "");
		}
	}

	protected void addPushMsgTask() {
		new MyReceiverHandler(context).getPushMsgByMid( InitHelper
				.getInstance(context).getMid());
	}
	
	/**
	 * A pull to refresh always goes to the network. It rebuilds urlString from the current member
	 * and topic ids and queues a task whose own handler does the same work as handMsg.
	 */
	public void setOnScrollLisener() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				urlString = Urls.getNewLoading(InitHelper
						.getInstance(NewMainActivity.this).getMid(),
						InitHelper.getInstance(NewMainActivity.this)
								.getTopicid(), "4");
				Task task = new Task(new InterfaceHandler() {

					@Override
					public void handMsg(Object... objs) {
						// objs[0] is the response; its string form is parsed as a JSON array.
						JsonArray array = new JsonParseUtils(objs[0].toString())
								.getJsonArray();
						// An empty array leaves the current rows and the cache as they are.
						if (array.size() > 0) {
							addWelcomeUserTask();
							maps.clear();
							for (int i = 0; i < array.size(); i++) {
								maps.add(array.get(i).getAsJsonObject());
							}
							adapter.notifyDataSetChanged();
							CacheManager.getInstance(context).putStringCache(
									urlString, objs[0].toString());
						}
						// Runs whether or not the rows changed, so the refresh indicator is
						// dismissed once any response arrives.
						listView.onRefreshComplete();
					}
				}, urlString, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance()
						.getDialog(NewMainActivity.this));
				MyHandler.putTask(task);
			}
		});
	}

	GridView gridView;
	View view_Welcomeusers, view_menu;
	ImageButton ibtn_next;
	WelcomeUserAdapter adapter_welcomeusers;
	ListViewOnScrollListener onScrollListener;

	/**
	 * The order matters: the footer view is inflated first and added to the list before
	 * setAdapter, which ListView on older platform versions requires for footers.
	 */
	protected void initView() {
		initWelcomeUsersView();
		btn_home = (Button) findViewById(R.id.btn_home);
		btn_home.setOnClickListener(this);
		btn_message = (ImageButton) findViewById(R.id.ibtn_message);
		btn_message.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new Newmainadapter(maps, this);
		// Footer that holds the welcome-user grid. It starts GONE and becomes visible only after
		// users load.
		listView.getRefreshableView().addFooterView(view_Welcomeusers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		setOnScrollLisener();
		initMenu();
	}

	protected void initMenu() {
		view_menu = findViewById(R.id.layout_menu);
		btn_menu = (ImageButton) findViewById(R.id.btn_menu);
		btn_menu.setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_1)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_2)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_3)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_4)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_5)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_menu_6)).setOnClickListener(this);
	}

	/**
	 * Chooses a destination from the adapter's view type: 3 opens a message conversation, 1 a post
	 * detail with id and title, 2 VOAExpandActivity with the row id, 7 VOAList, and 4 and 0
	 * fragment lists hosted in ChildFragmentActivity.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// When no rows are loaded, taps are ignored.
			if (maps.size() == 0) {
				return;
			}
			// position - 1 skips the pull-to-refresh header
			int type = adapter.getItemViewType(position - 1);
			// Example: the first feed row arrives as position 1 and reads adapter item 0.
			JsonObject obj = (JsonObject) adapter.getItem(position - 1);
			Intent intent = new Intent();
			if (type == 3) {
				toMessageExpand(obj);
			} else {
				if (type == 1) {
					intent.setClass(context, ChildFragmentActivity.class);
					intent.putExtra("classname", PostDetailFragment
							.class.getName());
					intent.putExtra("postid", obj.get("id").getAsString());
					intent.putExtra("title", obj.get("title").getAsString());
				} else if (type == 2) {
					intent.setClass(context, VOAExpandActivity.class);
					intent.putExtra("id", obj.get("id").getAsString());
				} else if (type == 7) {
					intent.setClass(context, VOAList.class);
				} else if (type == 4) {
					intent.setClass(context, ChildFragmentActivity.class);
					intent.putExtra("classname", HelianListFragment.class
							.getName());
				} else if (type == 0) {
					intent.setClass(context, ChildFragmentActivity.class);
					intent.putExtra("classname", QuanziListFragment.class
							.getName());
				}
				startActivity(intent);
			}
		}
	};

	/**
	 * Builds a Msg from the row, sets its status to 1 and stores it through
	 * DBHelper.replaceMessage before it opens the conversation screen.
	 */
	protected void toMessageExpand(JsonObject obj) {
		Msg msg = new Msg(obj);
		msg.setStatus(1);
		msg.getVoiceurl();
		DBHelper dbHelper = new DBHelper(context);
		dbHelper.replaceMessage(msg);
		Intent intent = new Intent(this, MessageExpandFragmentActivity.class);
		// The conversation partner is whoever is not the current member. If this member sent the
		// message, the recipient fields tow and tomid are used; otherwise the sender fields fromw
		// and frommid are used.
		if (obj.get("frommid").getAsString()
				.equals(InitHelper.getInstance(context).getMid())) {
			intent.putExtra("userid", obj.get("tow").getAsString());
			intent.putExtra("tomid", obj.get("tomid").getAsString());
		} else {
			intent.putExtra("userid", obj.get("fromw").getAsString());
			intent.putExtra("tomid", obj.get("frommid").getAsString());
		}
		intent.putExtra("sessionid", obj.get("sessionid").getAsString());
		intent.putExtra("sid", obj.get("subtopicid").getAsString());
		intent.putExtra("screenname", obj.get("screen_name").getAsString());
		intent.putExtra("where", "message");
		intent.putExtra("usericon", obj.get("icon_url").getAsString());
		intent.putExtra("title", obj.get("title").getAsString());
		startActivity(intent);
	}

	/**
	 * Slides the menu from one full height above its place down to rest in 200 ms, then changes
	 * the toggle icon to menu_up.
	 */
	protected void showMenu() {
		TranslateAnimation animation_show = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		animation_show.setInterpolator(new AccelerateDecelerateInterpolator());
		animation_show.setDuration(200);
		animation_show.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btn_menu.setImageResource(R.drawable.menu_up);
			}
		});
		view_menu.startAnimation(animation_show);
		view_menu.setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the menu up by its own height in 100 ms. The icon reset and the callback run only
	 * when the animation ends, so a menu action opens its screen after the menu has closed.
	 */
	protected void hiddenMenu(final AnimationCallback callback) {
		TranslateAnimation animation_hide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		animation_hide.setInterpolator(new AccelerateDecelerateInterpolator());
		animation_hide.setDuration(100);
		animation_hide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btn_menu.setImageResource(R.drawable.menu_down);
				if (callback != null) {
					callback.complete();
				}
			}
		});
		view_menu.startAnimation(animation_hide);
		view_menu.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The menu button shows or hides the panel depending on its current visibility. Menu items
		// 1, 3, 4, 5 and 6 hide it first and open their screen from the callback.
		if (v.getId() == R.id.btn_menu) {
			if (view_menu.getVisibility() == View.VISIBLE) {
				hiddenMenu(null);
			} else {
				showMenu();
			}
		} else if (v.getId() == R.id.btn_menu_1) {
			hiddenMenu(new AnimationCallback() {

				@Override
				public void complete() {
					toQuanzi();
				}
			});
		} else if (v.getId() == R.id.btn_menu_2) {

		} else if (v.getId() == R.id.btn_menu_3) {
			hiddenMenu(new AnimationCallback() {

				@Override
				public void complete() {
					toWords();
				}
			});
		} else if (v.getId() == R.id.btn_menu_4) {
			hiddenMenu(new AnimationCallback() {

				@Override
				public void complete() {
					toVOA();
				}
			});
		} else if (v.getId() == R.id.btn_menu_5) {
			hiddenMenu(new AnimationCallback() {

				@Override
				public void complete() {
					toMe();
				}
			});
		} else if (v.getId() == R.id.btn_menu_6) {
			hiddenMenu(new AnimationCallback() {

				@Override
				public void complete() {
					toSetup();
				}
			});
		} else if (v.getId() == R.id.btn_home) {
			Intent intent = new Intent(context, PushMessageActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.tv_xiaoxi) {
			Intent intent_users = new Intent(context, Myquanzi.class);
			startActivity(intent_users);
		}
	}

	protected void toVOA() {
		Intent intent = new Intent(this, VOAList.class);
		startActivity(intent);
	}

	protected void toWords() {
		Intent intent = new Intent(this, WordsActivity.class);
		startActivity(intent);
	}

	protected void toSetup() {
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
	}

	protected void toQuanzi() {
		Intent intent = new Intent(this, ChildFragmentActivity.class);
		intent.putExtra("classname", QuanziListFragment.class.getName());
		startActivity(intent);
	}

	protected void toMe() {
		Intent intent = new Intent(this, ChildFragmentActivity.class);
		intent.putExtra("classname", UserProfileFragment.class
				.getName());
		startActivity(intent);
	}

	public interface AnimationCallback {
		public void complete();
	}

	/**
	 * Builds the footer: a grid with 50 dp columns where a tap opens a profile screen for the
	 * tapped user, passing that user's mid and screen name.
	 */
	protected void initWelcomeUsersView() {
		view_Welcomeusers = LayoutInflater.from(this).inflate(
				R.layout.layout_newmain_footer, null);
		gridView = (GridView) view_Welcomeusers
				.findViewById(R.id.gridview_users);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context,
						ChildFragmentActivity.class);
				intent.putExtra("mid", mWelcomeUsers.get(position).getMid());
				intent.putExtra("classname", ShowProfileFragment.class.getName());
				intent.putExtra("screen_name", mWelcomeUsers.get(position)
						.getScreen_name());
				startActivity(intent);
			}
		});
		gridView.setColumnWidth(new Utils(getApplicationContext())
				.dip2px(50));
		adapter_welcomeusers = new WelcomeUserAdapter(this, mWelcomeUsers);
		gridView.setAdapter(adapter_welcomeusers);
		// Stays hidden until addWelcomeUserTask has users to show.
		view_Welcomeusers.setVisibility(View.GONE);
		TextView tv_title_welcomeuser = (TextView) view_Welcomeusers
				.findViewById(R.id.tv_xiaoxi);
		tv_title_welcomeuser.setOnClickListener(this);
	}

	/**
	 * When a cached string exists, the cached welcome users are shown right away; a network fetch
	 * is then queued in every case and replaces them if its response is non-empty.
	 */
	protected void addWelcomeUserTask() {
		final String url_welcomeUser = Urls.getWelcomeUsers(InitHelper
				.getInstance(getApplicationContext()).getMid(), InitHelper
				.getInstance(getApplicationContext()).getTopicid());
		if (!CacheManager.getInstance(context).get(url_welcomeUser).equals("")) {
			JsonReader jsonReader = new JsonReader(new StringReader(
					CacheManager.getInstance(context).getStringCache(
							url_welcomeUser)));
			JsonElement j = new JsonParser().parse(jsonReader);
			if (j.isJsonArray()) {
				JsonArray array = j.getAsJsonArray();
				mWelcomeUsers.clear();
				for (int i = 0; i < array.size(); i++) {
					mWelcomeUsers.add(new Profile(array.get(i).getAsJsonObject()));
				}
				// Example: 3 users give 3 × 50 dp + 2 × 8 dp = 166 dp of width, converted to
				// pixels, with a height of one item.
				int item_w_h = new Utils(getApplicationContext())
						.dip2px(50);
				// grid width: all items plus 8dp spacing between them
				int w_gridview = adapter_welcomeusers.getCount() * item_w_h
						+ (adapter_welcomeusers.getCount() - 1)
						* new Utils(this).dip2px(8);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w_gridview,
						item_w_h);
				gridView.setLayoutParams(layoutParams);
				adapter_welcomeusers.notifyDataSetChanged();
				view_Welcomeusers.setVisibility(View.VISIBLE);
			}
		}
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				JsonArray array = new JsonParseUtils(objs[0].toString())
						.getJsonArray();
				// Only a non-empty response replaces the users, so the grid keeps its old content
				// when the server returns none.
				if (array.size() > 0) {
					mWelcomeUsers.clear();
					for (int i = 0; i < array.size(); i++) {
						mWelcomeUsers
								.add(new Profile(array.get(i).getAsJsonObject()));
					}
					int item_w_h = new Utils(getApplicationContext())
							.dip2px(50);
					int w_gridview = adapter_welcomeusers.getCount()
							* item_w_h
							+ (adapter_welcomeusers.getCount() - 1)
							* new Utils(NewMainActivity.this).dip2px(8);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w_gridview,
							item_w_h);
					gridView.setLayoutParams(layoutParams);
					adapter_welcomeusers.notifyDataSetChanged();
					view_Welcomeusers.setVisibility(View.VISIBLE);
				}
			}
		}, url_welcomeUser, null, Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}

	/**
	 * Receives the initial feed. objs[0] is the JSON array string, and objs[2] is dereferenced, so
	 * callers must pass at least three non-null arguments. Each non-empty result starts a
	 * welcome-user reload, replaces all rows and caches the raw string under urlString.
	 */
	@Override
	public void handMsg(final Object... objs) {
		String url_topic = objs[0].toString();
		objs[2].toString();
		JsonArray array = new JsonParseUtils(url_topic).getJsonArray();
		if (array.size() > 0) {
			addWelcomeUserTask();
			maps.clear();
			for (int i = 0; i < array.size(); i++) {
				maps.add(array.get(i).getAsJsonObject());
			}
			adapter.notifyDataSetChanged();
			CacheManager.getInstance(context).putStringCache(urlString,
					url_topic);
		}
	}

	/**
	 * When the screen stops, the adapter's selected row is cleared and any playback it started is
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		adapter.resetSelectPosition();
		adapter.stopPlay();
	}
	
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	long lastBack = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at time t shows the toast and returns false. Another press within 1500
        // ms finishes the activity, while a press after 1600 ms shows the toast again.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // a second back press within 1.5s exits
            if(System.currentTimeMillis()-lastBack>1500){
                Toast.makeText(context, getString(R.string.zaicidianjituichu), Toast.LENGTH_SHORT).show();
                lastBack = System.currentTimeMillis();
                return false;
            }else{
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
	}
}
