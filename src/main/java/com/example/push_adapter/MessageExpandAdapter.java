/*
 * Adapts a list of voice chat messages to a ListView, showing each row as either the local user's
 * message or the other party's message. A row is the local user's when its sender id equals the
 * mid read at construction. Binding sets a date header, a bubble sized by the voice length or
 * filled with keyword text, and a status area driven by the message status code. Tapping a bubble
 * plays its voice file through RecordUtil. The currentHolder, currentMsg and currentHost fields
 * record the last playback that was started, so a later tap can stop it or switch to another row.
 * Tapping a failed status icon either re-uploads the message or re-downloads it as a Task on
 * MyHandler, and the resulting callback writes the new status to the database and to the list.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageExpandAdapter extends BaseAdapter implements View.OnClickListener, InterfaceHandler {
	public static final int TYPE_HOST = 0;
	public static final int TYPE_GUEST = 1;
	/**
	 * Side flag of the row that is playing, using the same values VoiceClickListener receives: 1
	 * for host rows and 0 for guest rows.
	 */
	int currentHost;// 1 代表host

	/**
	 * 记录当前播放中的语音消息
	 */
	Msg currentMsg;
	/**
	 * Holder of the row whose voice playback was started most recently; a tap compares it with its
	 * own holder to decide between stopping and switching.
	 */
	ViewHolder currentHolder;

	int displayWidth = 0;

	int paddingBig = 0;
	int paddingSmall = 0;

	InterfaceHandler interfaceHandler;

	Context context;
	LayoutInflater inflater;
	List<Msg> list;
	Profile profile;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	DBHelper dbHelper;
	RecordUtil rec;
	MyApplication app;
	/**
	 * Local user id, read once in the constructor; getItemViewType compares each sender id against
	 * it.
	 */
	String mid;

	/**
	 * One animation shared by all rows; showAnimation stores it on start and stops it on stop, so
	 * a stop affects whichever animation was started last.
	 */
	AnimationDrawable animationDrawable;

	/**
	 * Avatar URL shown on every host row, supplied by the caller.
	 */
	String usericon;

	Utils utils;

	/**
	 * Wrap-content params applied to keyword bubbles so a recycled row that held a voice bubble
	 * gets its natural size back.
	 */
	LinearLayout.LayoutParams layoutParams;

	public MessageExpandAdapter(Context context, List<Msg> list, RecordUtil rec, String usericon) {
		super();
		this.context = context;
		this.list = list;
		dbHelper = new DBHelper(context);
		inflater = LayoutInflater.from(context);
		this.rec = rec;
		app = (MyApplication) context.getApplicationContext();
		this.usericon = usericon;
		imageLoader = ImageLoader.getInstance();
		// The same default icon is used for loading, empty-URI and failed avatars; RGB_565 lowers
		// the bitmap memory use.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon).showImageOnFail(R.drawable.defaulticon)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		utils = new Utils(context);

		displayWidth = context.getResources().getDisplayMetrics().widthPixels;

		mid = InitHelper.getInstance(context).getMid();

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

	}
	/**
	 * 注册一个回调接口,用于重发消息的任务
	 */
	public void setInterfaceHandler(InterfaceHandler mHandler) {
		// The handler is stored only here and is used by reSendMessage as the callback of the
		// upload task.
		interfaceHandler = mHandler;
	}

	@Override
	public int getItemViewType(int position) {
		// 自己发出的消息显示为guest,其他为host
		if (list.get(position).getFrommid().equals(mid)) {
			// Messages sent by the local user use the guest layout and all others use the host
			// layout; a null sender id throws here.
			return TYPE_GUEST;
		} else
			return TYPE_HOST;

	}

	@Override
	public int getViewTypeCount() {
		// Two view types let ListView recycle a row only into a row of the same layout, so a
		// recycled holder always has its side's fields filled.
		return 2;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is the position, so it changes when items are added before a row.
		return arg0;
	}

	// 添加一条消息
	public void addItem(Msg obj) {
		list.add(obj);
		// The list is shared by reference, so the added message is also visible to whoever passed
		// the list in.
		notifyDataSetChanged();
	}

	// 刷新列表
	public void updateItem(List<Msg> objlist) {
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int i, View view, ViewGroup arg2) {
		int type = getItemViewType(i);
		final Msg msg = list.get(i);
		final ViewHolder holder;
		// A new row looks up only the views of its own side, and the holder is kept in the view
		// tag for reuse.
		if (view == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_HOST:
				view = inflater.inflate(R.layout.item_msgexpand_host, null);
				holder.tv_content_host = (TextView) view.findViewById(R.id.tv_words_msgexpand_h);
				holder.tv_duration_host = (TextView) view.findViewById(R.id.tv_voice_msgexpand_h);
				holder.img_icon_host = (ImageView) view.findViewById(R.id.img_header_msgexpand_h);
				holder.img_status_host = (ImageView) view.findViewById(R.id.img_status);
				holder.pbar_host = (ProgressBar) view
					.findViewById(R.id.pbar_status);
				holder.layout_status_host = view.findViewById(R.id.layout_status);
				holder.layout_holder_host = view.findViewById(R.id.layout_center_msgexpand);
				holder.layout_date_host = view.findViewById(R.id.layout_date);
				holder.tv_date_host = (TextView) view.findViewById(R.id.tv_date);
				break;
			case TYPE_GUEST:
				view = inflater.inflate(R.layout.item_msgexpeand_guest, null);
				holder.tv_content_guest = (TextView) view.findViewById(R.id.tv_word_msgexpand_g);
				holder.tv_duration_guest = (TextView) view.findViewById(R.id.tv_voice_msgexpand_g);
				holder.img_icon_guest = (ImageView) view.findViewById(R.id.img_header_msgexpand_g);
				holder.img_status_guest = (ImageView) view.findViewById(R.id.img_status);
				holder.pbar_guest = (ProgressBar) view
						.findViewById(R.id.pbar_status);
				holder.layout_status_guest = view.findViewById(R.id.layout_status);
				holder.layout_holder_guest = view.findViewById(R.id.layout_center_msgexpand);
				holder.layout_date_guest = view.findViewById(R.id.layout_date);
				holder.tv_date_guest = (TextView) view.findViewById(R.id.tv_date);
				break;
			default:
				break;
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Rows are recycled, so each bind must reset every visibility it depends on; a stale
		// status icon or date header would stay visible otherwise.
		if (type == TYPE_GUEST) {
			bindDataGuest(msg, holder, i);
		} else if (type == TYPE_HOST) {
			bindDataHost(msg, holder, i);
		}
		return view;
	}

	/**
	 * Returns true when time2 is more than 60000 after time1. For example, 1000 and 62000 give
	 * 61000, which is true, while a gap of exactly 60000 is false. Long.parseLong throws
	 * NumberFormatException on a non-numeric string.
	 */
	private boolean compareCreatetime(String time1, String time2) {
		long t1 = Long.parseLong(time1);
		long t2 = Long.parseLong(time2);
		return (t2 - t1) > (60000);
	}

	/**
	 * 绑定数据
	 */
	protected void bindDataHost(final Msg msg, final ViewHolder holder, int position) {

		// The first row always shows its date. A later row shows the date only when its create
		// time is more than 60000 after the previous row's, so messages close in time share one
		// header.
		if (position > 0) {
			holder.tv_date_host.setText(Utils.getDateTime(msg.getCreatetime(),
					"MM-dd HH:mm"));
			final Msg msg_last = list.get(position - 1);
			if (compareCreatetime(msg_last.getCreatetime(),
					msg.getCreatetime())) {
				holder.layout_date_host.setVisibility(View.VISIBLE);
			} else {
				holder.layout_date_host.setVisibility(View.GONE);
			}
		} else {
			holder.tv_date_host.setText(Utils.getDateTime(msg.getCreatetime(),
					"MM-dd HH:mm"));
			holder.layout_date_host.setVisibility(View.VISIBLE);
		}

		holder.tv_content_host.setMaxWidth(Utils.getScreenWidth(context) / 2);
		// Status 1 uses the unread bubble background and every other status uses the yellow one;
		// the padding is cleared in both cases because a background resource can bring its own
		// padding.
		if (msg.getStatus() == 1) {
			holder.layout_holder_host.setBackgroundResource(R.drawable.shape_msg_unread);
			holder.layout_holder_host.setPadding(0, 0, 0, 0);
		} else {
			holder.layout_holder_host.setBackgroundResource(R.drawable.yellow);
			holder.layout_holder_host.setPadding(0, 0, 0, 0);
		}
		// A message with no keywords shows a blank single-line bubble that grows with the voice
		// length. A message with keywords shows its text wrapped to at most half the screen width.
		if (msg.getKeywords().equals("")) {
			holder.tv_content_host.setSingleLine(true);
			setTextViewWidth(holder.tv_content_host, msg.getDuration());
		} else {
			holder.tv_content_host.setSingleLine(false);
			holder.tv_content_host.setText(msg.getKeywords());
			holder.tv_content_host.setLayoutParams(layoutParams);
		}
		// 时长
		holder.tv_duration_host.setText(msg.getDuration() / 1000 + "'");
		// 语音路径
		holder.layout_holder_host.setTag(msg.getVoiceurl());
		// The listener receives 1 as the host flag, and the click path reads the voice path back
		// from this bubble's tag.
		holder.layout_holder_host.setOnClickListener(new VoiceClickListener(holder, 1, msg));
		// 头像
		imageLoader.displayImage(usericon, holder.img_icon_host, options);

		// 状态按钮绑定相应的点击事件
		holder.img_status_host.setOnClickListener(this);
		holder.img_status_host.setTag(msg);
		// Defaults for every status: the duration is hidden and the status area is shown. Each
		// branch below then picks the icon, the progress bar or the duration. Status -1 is failed,
		// 0 is sending, 1 is loaded, 2 is played and 3 is playing.
		holder.tv_duration_host.setVisibility(View.GONE);
		holder.layout_status_host.setVisibility(View.VISIBLE);

		if (msg.getStatus() == -1) {
			// 表示消息发送失败,显示失败状态图标
			holder.img_status_host.setVisibility(View.VISIBLE);
			holder.pbar_host.setVisibility(View.GONE);
			holder.img_status_host.setImageResource(R.drawable.error);
		} else if (msg.getStatus() == 2) {
			// 表示语音已播放过
			holder.img_status_host.setVisibility(View.GONE);
			holder.pbar_host.setVisibility(View.GONE);
			holder.tv_duration_host.setVisibility(View.VISIBLE);

		} else if (msg.getStatus() == 1) {
			// 表示已经上传或者下载成功
			holder.img_status_host.setVisibility(View.GONE);
			holder.pbar_host.setVisibility(View.GONE);
			holder.tv_duration_host.setVisibility(View.VISIBLE);

		} else if (msg.getStatus() == 0) {
			// 表示消息正在发送中
			holder.pbar_host.setVisibility(View.VISIBLE);
			holder.img_status_host.setVisibility(View.GONE);

		} else if (msg.getStatus() == 3) {
			// 表示正在播放,使用动画显示
			showAnimation(holder, true, 1);
		}
	}

	protected void setTextViewWidth(TextView tv, int duration) {
		StringBuilder builder = new StringBuilder();
		// The bubble holds one tab per whole second plus five, so 12500 gives 12 + 5 = 17 tabs; a
		// zero duration still gives a 5-tab bubble.
		int len = duration / 1000;
		len += 5;

		for (int i = 0; i < len; i++) {
			builder.append("\t");
		}

		tv.setText(builder);
	}

	protected void loadVoiceFile(final Msg msg) {
		// 下载语音文件
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... params) {
				// The callback reads its third parameter as the "msgid_frommid" key built below
				// and its second as the new local path, which is empty on failure.
				String ids = params[2].toString();
				String newurl = params[1].toString();

				handleSndLoad(ids, newurl);

			}
		}, msg.getVoiceurl(), msg.getMsgid() + "_" + msg.getFrommid(), Task.TYPE_GET_SND_CACHE, null);
		// Only queues the download; the result arrives later through the callback above.
		MyHandler.putTask(task);

	}

	protected void bindDataGuest(final Msg msg, final ViewHolder holder, int position) {
		// Applies the same date-header rule as bindDataHost, but the bubble background is left as
		// the layout gives it.
		if (position > 0) {
			final Msg msg_last = list.get(position - 1);
			holder.tv_date_guest.setText(
					Utils.getDateTime(msg.getCreatetime(),
					"MM-dd HH:mm"));
			if (compareCreatetime(msg_last.getCreatetime(),
					msg.getCreatetime())) {
				holder.layout_date_guest.setVisibility(View.VISIBLE);
			} else {
				holder.layout_date_guest.setVisibility(View.GONE);
			}
		} else {
			holder.tv_date_guest
					.setText(Utils.getDateTime(msg.getCreatetime(),
					"MM-dd HH:mm"));
			holder.layout_date_guest.setVisibility(View.VISIBLE);
		}
		holder.tv_content_guest.setMaxWidth(Utils.getScreenWidth(context) / 2);
		if (msg.getKeywords().equals("")) {
			holder.tv_content_guest.setSingleLine(true);
			setTextViewWidth(holder.tv_content_guest, msg.getDuration());
		} else {
			holder.tv_content_guest.setSingleLine(false);
			holder.tv_content_guest.setText(msg.getKeywords());
			holder.tv_content_guest.setLayoutParams(layoutParams);
		}
		// The guest bubble passes 0 as its host flag, and this row's avatar comes from InitHelper
		// instead of usericon.
		holder.tv_duration_guest.setTag(msg.getVoiceurl());
		// Whole seconds followed by an apostrophe, so 12500 shows as 12'.
		holder.tv_duration_guest.setText(msg.getDuration() / 1000 + "'");
		holder.layout_holder_guest.setOnClickListener(new VoiceClickListener(
				holder, 0, msg));
		holder.layout_holder_guest.setTag(msg.getVoiceurl());
		// 头像
		imageLoader.displayImage(
				InitHelper.getInstance(context).getMyIcon(),
				holder.img_icon_guest, options);
		// 状态按钮
		holder.img_status_guest.setOnClickListener(this);
		holder.img_status_guest.setTag(msg);
		holder.layout_status_guest.setVisibility(View.VISIBLE);
		holder.tv_duration_guest.setVisibility(View.GONE);
		if (msg.getStatus() == -1) {
			// 表示消息发送失败,显示失败状态图标
			holder.img_status_guest.setVisibility(View.VISIBLE);
			holder.img_status_guest.setImageResource(R.drawable.error);
			holder.pbar_guest.setVisibility(View.GONE);
		} else if (msg.getStatus() == 2) {
			// 表示语音已播放过
			holder.tv_duration_guest.setVisibility(View.VISIBLE);
			holder.img_status_guest.setVisibility(View.GONE);
			holder.pbar_guest.setVisibility(View.GONE);
		} else if (msg.getStatus() == 1) {
			// 表示已经上传或者下载成功
			holder.img_status_guest.setVisibility(View.GONE);
			holder.pbar_guest.setVisibility(View.GONE);
			holder.tv_duration_guest.setVisibility(View.VISIBLE);
		} else if (msg.getStatus() == 0) {
			// 表示消息正在发送中
			holder.img_status_guest.setVisibility(View.GONE);
			holder.pbar_guest.setVisibility(View.VISIBLE);
		} else if (msg.getStatus() == 3) {
			// 表示正在播放,使用动画显示
			showAnimation(holder, true, 0);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Both layouts give their status icon the id img_status, so one case covers host and guest
		// rows.
		switch (v.getId()) {
		case R.id.img_status:
			errorStatusClick(v);

			break;

		default:
			break;
		}
	}

	protected void errorStatusClick(View view) {

		Msg msg = (Msg) view.getTag();
		// Only failed messages react. The local user's own message is uploaded again and another
		// sender's message is downloaded again.
		if (msg.getStatus() == -1) {
			if (msg.getFrommid().equals(
					InitHelper.getInstance(context).getMid())) {
				reSendMessage(msg);
			} else {
				reLoadSpk(msg);
			}
		}
	}

	protected void reSendMessage(final Msg msg) {
		// Re-reads the recorded file from the path in voiceurl; a null result means it cannot be
		// read, and the message is left as failed.
		byte[] buffer = Utils.getByteArrayFromFile(msg.getVoiceurl());
		if (buffer != null) {
			msg.setVoice(buffer);
			// Sets status 0 before refreshing so the row shows the progress bar while the upload
			// task runs.
			msg.setStatus(0);
			Task task = new Task(interfaceHandler, Urls.postMessageURL(), msg,
					Task.TYPE_POST_SEARIABLE_OBJ, null);
			MyHandler.putTask(task);
			notifyDataSetChanged();
		} else {
			// The toast says the recording file is damaged.
			Toast.makeText(context, "录音文件已损坏！", Toast.LENGTH_SHORT).show();

		}

	}

	protected void reLoadSpk(final Msg msg) {
		// This adapter is the callback, so the result comes back through handMsg and then
		// handleSndLoad.
		Task task = new Task(this, msg.getVoiceurl(), msg.getMsgid() + "_" + msg.getFrommid(), Task.TYPE_GET_SND_CACHE, null);
		MyHandler.putTask(task);

		// Sets status 0 in the list only, not in the database; handleSndLoad later writes the
		// final status.
		changeMessageStatus(msg, 0);
		notifyDataSetChanged();

	}

	public void showAnimation(ViewHolder holder, boolean isStart, int ishost) {
		// A flag of 1 drives the host views and any other value drives the guest views. Starting
		// the animation hides the duration, and stopping it shows the duration again.
		if (ishost == 1) {
			if (isStart) {
				holder.img_status_host.setBackgroundResource(R.anim.anim_player);
				holder.img_status_host.setVisibility(View.VISIBLE);
				holder.tv_duration_host.setVisibility(View.GONE);
				// The cast works because anim_player is set as the background just above.
				animationDrawable = (AnimationDrawable) holder.img_status_host.getBackground();
				animationDrawable.start();

			} else {
				holder.img_status_host.setBackgroundResource(0);
				holder.img_status_host.setVisibility(View.GONE);
				// Stops the shared animationDrawable, which is the one from the most recent start.
				animationDrawable.stop();
				holder.tv_duration_host.setVisibility(View.VISIBLE);

			}
		} else {
			if (isStart) {
				holder.img_status_guest.setBackgroundResource(R.anim.anim_player);
				holder.img_status_guest.setVisibility(View.VISIBLE);
				animationDrawable = (AnimationDrawable) holder.img_status_guest.getBackground();
				holder.tv_duration_guest.setVisibility(View.GONE);
				animationDrawable.start();

			} else {
				holder.img_status_guest.setBackgroundResource(0);
				holder.img_status_guest.setVisibility(View.GONE);
				animationDrawable.stop();
				holder.tv_duration_guest.setVisibility(View.VISIBLE);

			}

		}
	}

	/**
	 * 作用是: 上传或者下载完毕的时候,更新列表的状态
	 * 
	 * @param ids
	 * @param newurl
	 */
	protected void handleSndLoad(String ids, String newurl) {
		// The task key is "msgid_frommid", so the message id is the text before the first
		// underscore.
		String msgid = ids.split("_")[0];
		// A non-empty path means the load succeeded: the database path is updated and every list
		// entry with that id becomes status 1. An empty path marks the message as failed with
		// status -1.
		if (!newurl.equals("")) {
			// 更新数据库的语音路径
			new DBHelper(context).updateMsgURLs(newurl, msgid);
			for (int i = 0; i < list.size(); i++) {

				if (list.get(i).getMsgid().equals(msgid)) {
					list.get(i).setStatus(1);
				}
			}
		} else {
			new DBHelper(context).updateMsgStatus(msgid, -1);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getMsgid().equals(msgid)) {
					list.get(i).setStatus(-1);
				}
			}

		}
		// Refreshes once after all matching entries are updated.
		notifyDataSetChanged();
	}

	@Override
	public void handMsg(Object... params) {
		// Needs at least three parameters; index 1 is the path and index 2 is the key.
		String ids = params[2].toString();
		String newurl = params[1].toString();

		handleSndLoad(ids, newurl);
	}

	public void changeMessageStatus(Msg msg, int status) {
		for (int i = 0; i < list.size(); i++) {
			Msg p = list.get(i);
			// Matches by message id, not by identity, so every entry sharing the id is updated.
			// Callers refresh the list themselves.
			if (p.getMsgid().equals(msg.getMsgid())) {
				p.setStatus(status);
				list.set(i, p);
			}

		}
	}

	/**
	 * 停止播放语音
	 */
	public void stopPlayedVoice() {
		// Does nothing when no player exists or nothing is playing.
		if (rec != null) {
			if (rec.isPlaying()) {
				rec.stopPlay();
			}
		}
	}

	/**
	 * A holder has either its guest fields or its host fields filled, depending on the layout it
	 * was created with; the fields of the other side stay null.
	 */
	class ViewHolder {
		ImageView img_icon_guest;
		ImageView img_status_guest;
		TextView tv_duration_guest;
		TextView tv_content_guest;
		ProgressBar pbar_guest;
		TextView tv_date_guest;
		View layout_status_guest;
		View layout_holder_guest;
		View layout_date_guest;

		ImageView img_icon_host;
		ImageView img_status_host;
		TextView tv_duration_host;
		TextView tv_content_host;
		ProgressBar pbar_host;
		TextView tv_date_host;
		View layout_status_host;
		View layout_holder_host;
		View layout_date_host;

	}

	/**
	 * 播放语音的监听器
	 */
	class VoiceClickListener implements View.OnClickListener {
		private ViewHolder holder;
		/**
		 * Side flag passed to showAnimation and compared with currentHost: 1 for host rows and 0
		 * for guest rows.
		 */
		private int ishost = 0;
		private Msg msg;

		public VoiceClickListener(ViewHolder holder, int ishost,
				Msg msg) {
			this.holder = holder;
			this.ishost = ishost;
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			// The player is created on first tap when none was supplied, and it is kept in the
			// adapter's rec field.
			if (rec == null)
				rec = new RecordUtil(context);

			// 如果消息发送错误拒绝点击监听和正在发送的时候拒绝监听
			if (msg.getStatus() == -1 || msg.getStatus() == 0) {
				// Taps are ignored while a message is failed (-1) or still sending (0).
				return;
			}

			// 对方的语音标记为已播放
			if (!msg.getFrommid().equals(
					InitHelper.getInstance(context).getMid())) {
				// Marks another sender's voice as played (status 2) in the database as soon as it
				// is tapped.
				dbHelper.updateMsgStatus(msg.getMsgid(), 2);
				notifyDataSetChanged();
			}
			if (rec.isPlaying()) {
				rec.stopPlay();
				// Tapping the row that is already playing stops it and returns without changing
				// the current fields, so the next tap starts it again.
				if (currentHost == ishost && currentHolder.equals(holder)) {
					showAnimation(holder, false, ishost);
					changeMessageStatus(currentMsg,2);
					return;
				} else {
					// Tapping a different row while one plays marks the old message played, stops
					// the old animation, then starts this row and marks it 3.
					changeMessageStatus(currentMsg,2);
					showAnimation(currentHolder, false, currentHost);
					showAnimation(holder, true, ishost);
					changeMessageStatus(msg,3);
					// The voice path comes from the tapped view's tag, which the bind methods set
					// to voiceurl.
					rec.play(v.getTag().toString(), new RecordUtil.PlayerCompletedListener() {
						@Override
						public void complete() {
							changeMessageStatus(msg,2);
							showAnimation(holder, false, ishost);
						}
					});
				}

			} else {
				// Nothing is playing, so playback starts directly; on completion the message
				// becomes 2 and its animation stops.
				showAnimation(holder, true, ishost);
				changeMessageStatus(msg,3);
				rec.play(v.getTag().toString(), new RecordUtil.PlayerCompletedListener() {
					@Override
					public void complete() {
						changeMessageStatus(msg,2);
						showAnimation(holder, false, ishost);
					}
				});
			}

			// Records this row as the current playback for the next tap's comparison.
			currentHolder = holder;
			currentMsg = msg;
			currentHost = ishost;

		}
	}

}
