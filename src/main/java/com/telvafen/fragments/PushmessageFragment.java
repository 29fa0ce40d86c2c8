/*
 * Shows the signed-in member's push messages as a paged list: rows are read from the local pushmsg
 * table twenty at a time on a worker thread and handed back through a UI-thread Handler into the
 * shared messages list that the adapter renders. When the view is created, a server task also
 * fetches new messages, stores them in SQLite, posts their ids back as a status update, and then
 * reloads page one from the database. Tapping the footer loads the next page. Tapping a row opens
 * the post detail, the avatar opens the sender's profile, and the voice label plays an attached
 * clip whose progress the adapter tracks for one row at a time.
 */
package com.telvafen.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.mmode.PushMessage;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.example.push_listener.OnClickListener;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushmessageFragment extends Fragment implements View.OnClickListener {

	LayoutInflater inflater;
	ListView listView;
	PushMessageAdapter adapter;
	/**
	 * Single list shared by the SQLite loader, the server task and the adapter; getCount reads its
	 * size directly, so the page arithmetic depends on it.
	 */
	List<PushMessage> messages = new ArrayList<PushMessage>();
	ImageLoader imageLoader;
	DisplayImageOptions options;

	View view_footer;// 加载更多view
	LoadingMoreHandler mLoadingMoreHandler;
	/**
	 * Rows from the most recent page query, replaced on every Handler delivery.
	 */
	List<HashMap<String, String>> maps = null;
	VoiceMessageHandler mVoiceMessageHandler;
	View layout_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(getActivity());
		imageLoader = ImageLoader.getInstance();
		// Avatars fall back to the round default icon when loading, missing or failed; the large
		// corner radius from dip2px(360) renders them as circles, and RGB_565 halves the bitmap
		// memory.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round) 
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(new Utils(getActivity()).dip2px(360.0F)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.messagelist, null);
		// initView must run first, because addPushMsgTask reads adapter.getCount() and the Handler
		// reads adapter, view_footer and mLoadingMoreHandler, all of which are created there.
		initView(view);

		addPushMsgTask();
		// The cached first page appears right away, while the server fetch started above may
		// replace it later.
		getPushMessageFromSqlite("1");

		return view;
	}

	protected void getPushMessageFromSqlite(final String page) {

		// Built on the calling (UI) thread so handleMessage runs there; the worker thread only
		// queries and passes its rows in the message.
		final Context context = getActivity();
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				maps = (List<HashMap<String, String>>) msg.obj;

				// Page "1" means a fresh load, so old rows are dropped; later pages append to what
				// is already shown.
				if (page.equals("1")) {
					messages.clear();
				}
				if (maps != null && maps.size() > 0) {
					for (int i = 0; i < maps.size(); i++) {

						PushMessage pushMessage = new PushMessage(maps.get(i));
						messages.add(pushMessage);
					}
					adapter.notifyDataSetChanged();
				} else {
					mLoadingMoreHandler.allElementsLoaded();
				}
				
				// A full multiple of 20 rows keeps the footer visible for another page, e.g. 40. A
				// short total such as 37 marks everything loaded and detaches the footer click. An
				// empty page, including a total of 0, also marks everything loaded.
				if(maps != null && maps.size() > 0 && adapter.getCount() % 20 == 0){
					mLoadingMoreHandler.setViewVisible();
					view_footer.setOnClickListener(PushmessageFragment.this);
				}else{
					mLoadingMoreHandler.allElementsLoaded();
					view_footer.setOnClickListener(null);
				}
				
			}
		};
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The offset skips the earlier pages, e.g. page 3 gives limit 40, 20, meaning rows
				// 41 to 60 by newest createtime.
				int nextPage = Integer.parseInt(page);
				int start_size = (nextPage - 1) * 20;

				String sql_string = "select * from pushmsg where mid = ? order by createtime desc limit "
						+ start_size + ", " + 20;
				List<HashMap<String, String>> rows = new DBHelper(context).rawQueryList(sql_string,
						new String[] { InitHelper.getInstance().getMid() });

				mHandler.obtainMessage(1, rows).sendToTarget();
			}
		}).start();

	}

	protected void initView(final View view) {

		layout_title = view.findViewById(R.id.layout_top);
		layout_title.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listview_dialog);
		view_footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_loadmore, null);
		// Stays hidden until a full page arrives and the loaded-data Handler calls setViewVisible.
		view_footer.setVisibility(View.GONE);
		view_footer.setOnClickListener(this);

		mLoadingMoreHandler = new LoadingMoreHandler(view_footer,
				getActivity(), new LoadingMoreHandler.LoadingMoreListener() {

					@Override
					public void loadingComplete(JsonArray jsonArray) {
					}
				});

		// Added before setAdapter, which older ListView versions require when a footer is used.
		listView.addFooterView(view_footer);

		adapter = new PushMessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The footer row's position equals getCount(), so this check keeps a footer tap
				// from reaching getItem.
				if (position < adapter.getCount()) {

					Intent intent = new Intent();
					PushMessage object = (PushMessage) adapter.getItem(position);
					intent.setClass(getActivity(), ChildFragmentActivity.class);
					intent.putExtra("classname", PostDetailFragment.class.getName());
					intent.putExtra("postid", object.getPostId());
					intent.putExtra("title", object.getPostName());
					startActivity(intent);
				}
			}

		});
	}

	protected void addPushMsgTask() {
		Task pushmsg = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... params) {
				// Assumes params[0] holds the response text, parsed as an array of message
				// objects; an empty array leaves the table and list untouched.
				JsonArray jsonArray = new JsonParseUtils(params[0].toString())
						.getJsonArray();
				StringBuilder ids = new StringBuilder();
				if (jsonArray.size() > 0) {
					List<ContentValues> contentValues = new ArrayList<ContentValues>();
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject object = jsonArray.get(i)
								.getAsJsonObject();
						JsonObject object_extra = object.get("extras")
								.getAsJsonObject();
						// The sender's name, avatar and gender are copied into the extras JSON, so
						// all three are stored in the single extras column.
						object_extra.addProperty("screen_name", object.get(
								"screen_name").getAsString());
						object_extra.addProperty("icon_url", object.get(
								"icon_url").getAsString());
						object_extra.addProperty("user_gender", object.get(
								"user_gender").getAsString());

						ContentValues value = new ContentValues();
						value.put("id", object.get("id").getAsInt());
						value.put("mid", object.get("mid").getAsString());
						value.put("title", object.get("title").getAsString());
						value.put("extras", object_extra.toString());
						value.put("createtime",
								object.get("createtime").getAsString());
						value.put("status", object.get("status").getAsString());
						value.put("rela_mid",object.get("rela_mid").getAsString());
						value.put("name",object.get("name").getAsString());
						contentValues.add(value);
						ids.append(object.get("id").getAsInt());
						ids.append(",");
					}
					// Removes the trailing comma, so ids 7 and 9 become "7,9"; this runs only
					// inside the non-empty branch, where at least one id was appended.
					ids.deleteCharAt(ids.length() - 1);
					updatePushMsgStatus(ids.toString());

					// Rows are written before page one is re-queried below, so the reload sees the
					// new messages.
					new DBHelper(getActivity()).replacePushMsgList(contentValues);

					messages.clear();
					adapter.notifyDataSetChanged();
					getPushMessageFromSqlite("1");
				}
			}
		}, Urls.getPushMsg(InitHelper.getInstance(getActivity()).getMid(), "1"),
				null, 0, adapter.getCount() == 0 ? MyDialog.getInstance().getDialog(getActivity())
				: null);

		MyHandler.putTask(pushmsg);
	}

	protected void updatePushMsgStatus(String ids) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ids", ids);
		// The callback is empty, so the server's reply to the status update is ignored.
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {

			}
		}, Urls.postPushMsgUpdate(), params,
				Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}

	public void loadingMorePushMessage() {
		// Integer division turns the shown count into the next page, e.g. 40 rows gives page 3 and
		// 37 rows gives page 2, although a count that is not a multiple of 20 has already detached
		// the footer click.
		int nextPage = (adapter.getCount() / 20) + 1;
		getPushMessageFromSqlite(nextPage + "");
	}

	class PushMessageAdapter extends BaseAdapter {

		/**
		 * Position of the one row whose voice clip was last tapped or reported by the voice
		 * handler; -1 means no row.
		 */
		private int selected = -1;
		/**
		 * Voice state for the selected row, compared against the VoiceMessagStatus constants in
		 * dataBind.
		 */
		private int status = -1;

		public PushMessageAdapter() {
			// Field initializers run before the constructor body, so mVoiceMessageListener is
			// already set when it is passed here.
			mVoiceMessageHandler = new VoiceMessageHandler(getActivity(),
					mVoiceMessageListener);
		}

		class ViewHolder {
			private TextView tv_title;
			private TextView tv_extras;
			private TextView tv_content;
			private TextView tv_name;
			private ImageView img;
			private ImageView img_player;
			private TextView tv_voice;
			private ProgressBar pbar;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_pushmsg, null);

				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tv_extras = (TextView) convertView
						.findViewById(R.id.tv_extra);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_voice = (TextView) convertView
						.findViewById(R.id.tv_voice);
				holder.pbar = (ProgressBar) convertView.findViewById(R.id.pbar);
				holder.img_player = (ImageView) convertView
						.findViewById(R.id.img_player);

				// The holder is cached on the recycled row so later binds skip the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			dataBind(holder, position);
			return convertView;
		}

		protected void dataBind(ViewHolder holder, final int position) {
			if (position < messages.size()) {

				final PushMessage pr = messages.get(position);

				String text = pr.getExtrasText();
				String awesome = pr.getExtrasAwesome();
				String comment = pr.getExtrasCommentForPost();
				String youyong = pr.getExtrasYouyongForPost();
				final String voice = pr.getExtrasVoice();

				// The cast applies to the duration before dividing, so 4500 ms becomes 4 seconds
				// and anything under 1000 ms becomes 0, which is shown as 1'.
				int voiceduration = (int) pr.getExtrasVoiceDuration() / 1000;

				if (pr.getPostName().equals("")) {
					holder.tv_title.setVisibility(View.GONE);
				} else {
					holder.tv_title.setVisibility(View.VISIBLE);
					holder.tv_title.setText(pr.getPostName());
				}

				if (text.equals("")) {
					holder.tv_content.setVisibility(View.GONE);
				} else {
					holder.tv_content.setVisibility(View.VISIBLE);
					holder.tv_content.setText(text);
				}

				holder.tv_extras.setText(Utils.getDateTimeFromLong(pr
						.getCreatetime()));

				imageLoader.displayImage(pr.getIconUrl(), holder.img, options);
				holder.img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toUserProfile(pr.getRela_mid(), pr.getScreenName());
					}
				});

				// status: 1 loading voice, 4 playing, 5 finished playing
				if (selected == position) {
					if (status == VoiceMessagStatus.LOADING) {
						holder.pbar.setVisibility(View.VISIBLE);
						holder.img_player.setVisibility(View.GONE);
					}
					if (status == VoiceMessagStatus.PLAYING) {
						holder.pbar.setVisibility(View.GONE);
						holder.img_player.setVisibility(View.VISIBLE);
						mVoiceMessageHandler.playAnimation(holder.img_player);
					}
					if (status == VoiceMessagStatus.PLAYING_COMPLETED) {
						holder.pbar.setVisibility(View.GONE);
						holder.img_player.setVisibility(View.VISIBLE);
						mVoiceMessageHandler.stopAnimation();
					}
				} else {
					holder.pbar.setVisibility(View.GONE);
					holder.img_player.setVisibility(View.VISIBLE);
					mVoiceMessageHandler.stopAnimation(holder.img_player);
				}

				// This check comes after the voice-state block, so a message without a clip hides
				// the player icon even if that block just made it visible.
				if (voice.equals("")) {
					holder.tv_voice.setVisibility(View.GONE);
					holder.img_player.setVisibility(View.GONE);
				} else {
					holder.tv_voice.setVisibility(View.VISIBLE);
					holder.img_player.setVisibility(View.VISIBLE);
					mVoiceMessageHandler.setVoiceTextLength(holder.tv_voice,
							voiceduration, 5);
					holder.tv_voice.setText(voiceduration == 0 ? "1'"
							: (voiceduration + "'"));
					holder.tv_voice.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Marks this row as loading and redraws, so the progress bar appears
							// before the voice handler reports any later status.
							PushMessageAdapter.this.status = VoiceMessagStatus.LOADING;
							PushMessageAdapter.this.selected = position;
							mVoiceMessageHandler.loadingVoice(voice, position);
							PushMessageAdapter.this.notifyDataSetChanged();
						}
					});
				}

				// Each later non-empty field overwrites the label, so a comment takes precedence
				// over a useful mark, which takes precedence over a like, with the reply wording
				// as the default.
				holder.tv_name.setText(pr.getScreenName() + " 回复了：");

				if (!awesome.equals("")) {
					holder.tv_name.setText(pr.getScreenName() + " 赞了你");
				}

				if (!youyong.equals("")) {
					holder.tv_name.setText(pr.getScreenName()
							+ getString(R.string.biaojiyouyong));
				}

				if (!comment.equals("")) {
					holder.tv_name.setText(pr.getScreenName()
							+ getString(R.string.pingluntiezi));
				}
			}
		}

		protected void toUserProfile(String rela_mid, String screen_name) {
			Intent bundle = new Intent(getActivity(),
					ChildFragmentActivity.class);
			bundle.putExtra("mid", rela_mid);
			bundle.putExtra("classname", ShowProfileFragment.class.getName());
			bundle.putExtra("screen_name", screen_name);
			// Passes the fragment class name as the classname extra, the same convention the row
			// click uses to open the post detail.
			getActivity().startActivity(bundle);
		}

		VoiceMessageHandler.VoiceMessageListener mVoiceMessageListener = new VoiceMessageHandler.VoiceMessageListener() {

			@Override
			public void voiceMessageStatusChange(int position, int status) {
				// Each status report moves the selection to the reported row, and the full redraw
				// resets the previously selected row.
				selected = position;
				PushMessageAdapter.this.status = status;
				notifyDataSetChanged();
			}
		};

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the load-more footer is handled here; other views with this listener fall through
		// the switch.
		case R.id.layout_loadmore:
			loadingMorePushMessage();
			break;
		}
	}

}
