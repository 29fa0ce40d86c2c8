/*
 * Lays out a dialogue as two row types. Rows whose role equals the first row's role use layout A
 * with the other party's icon; all others use layout B with the user's icon. SpanableHandler,
 * given the listener and a dictionary helper, makes each row's text clickable. Tapping the icon
 * passes that line's recording to listener.voiceload, and setIcons fills in both icon urls and
 * redraws.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.TopicContent;
import com.example.sql.DictSearchHelper;
import com.telvafen.main.R;
import com.solbefen.handler.SpanableHandler;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 话题对话内容: 与第一句同角色的行在左边(对方头像), 其余在右边(自己的头像);
 * 点击头像下载/播放该句录音(spk), 点击单词查词
 */
public class ContentAdapter extends BaseAdapter {

	public interface ContentAdapterListener {
		void voiceload(String url);

		void queryWord(String[] words);
	}

	List<TopicContent> contents;
	ContentAdapterListener listener;
	LayoutInflater inflater;
	SpanableHandler spanableHandler;
	DisplayImageOptions options;
	/**
	 * Empty until setIcons is called, so rows first show the default icon for an empty uri.
	 */
	String myIcon = "", otherIcon = "";
	int iconSize;

	/** title 为话题标题, 行里不显示 */
	public ContentAdapter(Context context, List<TopicContent> contents, ContentAdapterListener listener, String title) {
		this.contents = contents;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		iconSize = Utils.dip2px(40, context);
		spanableHandler = new SpanableHandler(listener, new DictSearchHelper(context));
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon).showImageOnFail(R.drawable.defaulticon)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setIcons(String myIcon, String otherIcon) {
		this.myIcon = myIcon;
		this.otherIcon = otherIcon;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A null role always gives type 1; the first row gets type 0 unless its own role is null.
		String role = contents.get(position).getRole();
		return role != null && role.equals(contents.get(0).getRole()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so recycled views come from the
		// matching layout.
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		// A recycled view always has the same type, because the list recycles by view type.
		if (view == null)
			view = inflater.inflate(type == 0 ? R.layout.item_dialogue_a : R.layout.item_dialogue_b, null);
		TextView tv = (TextView) view.findViewById(type == 0 ? R.id.tv_a : R.id.tv_b);
		ImageView img = (ImageView) view.findViewById(type == 0 ? R.id.img_a : R.id.img_b);
		// 行布局里的图片是自适应大小的喇叭图标, 头像固定为40dp
		img.getLayoutParams().width = img.getLayoutParams().height = iconSize;
		final TopicContent content = contents.get(position);
		// Text is set on every bind, because a recycled row still holds the previous line.
		spanableHandler.setSpanable(tv, content.getContent());
		ImageLoader.getInstance().displayImage(type == 0 ? otherIcon : myIcon, img, options);
		// A new listener per bind captures this row's content; the spk value is passed on as it
		// is, possibly null.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.voiceload(content.getSpk());
			}
		});
		return view;
	}
}
