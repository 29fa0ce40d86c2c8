/*
 * Builds a fresh comment row on each call from a Comment's JSON and extras: avatar, name, date,
 * optional @-prefixed text, voice bar, image, like box and send-state marks. Voice playback runs
 * through one VoiceMessageHandler. Its status callback stores the playing row in selected and
 * status, then calls notifyDataSetChanged, which also fires the optional DatachangeListener so the
 * host can rebuild its rows. Clicks on six child views start voice loading where needed and pass
 * the view and Comment to the click listener.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Comment;
import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.main.utils.RecordUtil;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 帖子评论: 行由PostDetailFragment逐个加到LinearLayout里(getView总是新建View, 根View的tag由调用方设置)。
 * 发送中的评论按id记录状态: 1 发送中, 2 发送失败
 */
public class CommentsAdapter extends BaseAdapter {

	public interface CommentAdapterClickListener {
		void click(View view, Comment comment);
	}

	public interface DatachangeListener {
		void dataChanged();
	}

	Context context;
	List<Comment> mList;
	LayoutInflater inflater;
	VoiceMessageHandler voiceMessageHandler;
	CommentAdapterClickListener clickListener;
	DatachangeListener datachangeListener;
	/**
	 * Send state per comment id; ids not present read as 0, which shows neither the progress bar
	 * nor the resend text.
	 */
	SparseIntArray states = new SparseIntArray();
	DisplayImageOptions options_round;
	/** 正在播放语音的行及其状态, -1 表示没有 */
	int selected = -1, status = -1;

	public CommentsAdapter(Context context, List<Comment> list, RecordUtil recordUtil) {
		this.context = context;
		mList = list;
		inflater = LayoutInflater.from(context);
		// Each status change redraws every row, so the playing row can start or drop its
		// animation.
		voiceMessageHandler = new VoiceMessageHandler(context, new VoiceMessageHandler.VoiceMessageListener() {
			@Override
			public void voiceMessageStatusChange(int position, int _status) {
				selected = position;
				status = _status;
				notifyDataSetChanged();
			}
		}, recordUtil);
		// A 360dp corner radius exceeds the avatar size, so avatars show as circles.
		options_round = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round).showImageOnFail(R.drawable.defaulticon_round)
				.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(Utils.dip2px(360, context)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void addCommentClickListener(CommentAdapterClickListener listener) {
		clickListener = listener;
	}

	public void addDataChangeListener(DatachangeListener listener) {
		datachangeListener = listener;
	}

	/**
	 * Does not redraw by itself; notifyDataSetChanged must follow for the change to show.
	 */
	public void putInt(int key, int state) {
		states.put(key, state);
	}

	public void removeInt(int key) {
		states.delete(key);
	}

	public void stopPlay() {
		// Clears selected before stopping, so the redraw shows no animation.
		selected = -1;
		voiceMessageHandler.stopPlay();
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// The data-change listener runs after the base notification.
		super.notifyDataSetChanged();
		if (datachangeListener != null)
			datachangeListener.dataChanged();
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
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Ignores the recycled view, so every redraw creates new views and new click listeners.
		view = inflater.inflate(R.layout.item_comment, null);
		final Comment comment = mList.get(position);
		JsonObject object = comment.getJsonObject();
		JsonObject extras = comment.getExtraObject();

		ImageView img = (ImageView) view.findViewById(R.id.img);
		// icon_url, screen_name and createtime must be present; otherwise get returns null and
		// building the row throws.
		ImageLoader.getInstance().displayImage(object.get("icon_url").getAsString(), img, options_round);
		((TextView) view.findViewById(R.id.tv_name)).setText(object.get("screen_name").getAsString());
		((TextView) view.findViewById(R.id.tv_date)).setText(Utils.getDateTimeFromLong(object.get("createtime").getAsLong()));

		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		if (extras.has("text")) {
			// For example, at_name A with text hi shows the at string, then "A: hi".
			String at = extras.has("at_name") ? context.getString(R.string.at) + extras.get("at_name").getAsString() + ": " : "";
			tv_content.setText(at + extras.get("text").getAsString());
		} else {
			tv_content.setVisibility(View.GONE);
		}

		TextView tv_voice = (TextView) view.findViewById(R.id.tv_voice);
		ImageView img_player = (ImageView) view.findViewById(R.id.img_player);
		if (extras.has("voice")) {
			// Duration is in milliseconds and is cut down to whole seconds; 800 shows 1' but the
			// bar uses 0, giving the 60dp minimum.
			int length = extras.get("voice_duration").getAsInt() / 1000;
			tv_voice.setText(length == 0 ? "1'" : length + "'");
			// Bars stop growing at 15 seconds.
			voiceMessageHandler.setVoiceTextLength(tv_voice, length, 15);
			// The tag holds the voice url or path, which the click listener reads back.
			tv_voice.setTag(extras.get("voice").getAsString());
			// Only the selected row animates while loading or playing; playAnimation stops the
			// previously tracked animation.
			if (selected == position && (status == VoiceMessagStatus.LOADING || status == VoiceMessagStatus.PLAYING))
				voiceMessageHandler.playAnimation(img_player);
		} else {
			view.findViewById(R.id.layout_voice).setVisibility(View.GONE);
		}

		ImageView img_content = (ImageView) view.findViewById(R.id.img_content);
		if (extras.has("image")) {
			String image = extras.get("image").getAsString();
			img_content.setTag(image);
			ImageLoader.getInstance().displayImage(image.startsWith("http") ? image : "file://" + image, img_content);
		} else {
			img_content.setVisibility(View.GONE);
		}

		CheckBox chk_awesome = (CheckBox) view.findViewById(R.id.chk_awesome);
		// A missing awesomes field counts as 0 and shows as blank text.
		int awesomes = object.has("awesomes") ? object.get("awesomes").getAsInt() : 0;
		boolean byme = object.has("byme") && object.get("byme").getAsInt() > 0;
		chk_awesome.setText(awesomes == 0 ? "" : awesomes + "");
		chk_awesome.setTag(awesomes);
		chk_awesome.setChecked(byme);
		// A comment this user already liked is checked and disabled, so this row cannot like it
		// twice.
		chk_awesome.setEnabled(!byme);

		int state = states.get(comment.getId());
		view.findViewById(R.id.pbar).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.tv_chongfa).setVisibility(state == 2 ? View.VISIBLE : View.GONE);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voice clicks start playback here, and then the outer listener also receives the
				// click.
				if (v.getId() == R.id.tv_voice)
					voiceMessageHandler.loadingVoice(v.getTag().toString(), position);
				if (clickListener != null)
					clickListener.click(v, comment);
			}
		};
		// Each id must exist in item_comment, or findViewById returns null and setting the
		// listener throws; hidden views still get listeners.
		int[] clickIds = { R.id.img, R.id.img_huifu, R.id.chk_awesome, R.id.tv_chongfa, R.id.tv_voice, R.id.img_content };
		for (int id : clickIds)
			view.findViewById(id).setOnClickListener(listener);
		return view;
	}
}
