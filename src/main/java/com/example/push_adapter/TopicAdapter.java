/*
 * Binds Topic items into item_tpclist rows, loading each topic icon with Universal Image Loader
 * options that show defaulticon while loading, for an empty URI and on failure, and cache in
 * memory and on disk. The row whose ID equals the topic ID stored in InitHelper under TOPICID is
 * drawn in the second headline color; every other row uses presscolor. The like image gets this
 * adapter as its click listener and carries "id,title" as its tag, which onClick passes to the
 * AddFavListener given to the constructor.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Topic;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicAdapter extends BaseAdapter implements View.OnClickListener {

	List<Topic> list;
	Context context;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	AddFavListener listener;
	int[] colors = {R.color.headline_1,R.color.headline_2,R.color.headline_3, R.color.headline_4,R.color.headline_5,R.color.headline_6,R.color.headline_7};
	int[] rounds = {R.drawable.shape_round_1,R.drawable.shape_round_2,R.drawable.shape_round_3, R.drawable.shape_round_4,R.drawable.shape_round_5,R.drawable.shape_round_6,R.drawable.shape_round_7};
	//按下时背景变淡，其他动作恢复
	View.OnTouchListener onTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN lowers the background alpha to 150 of 255; every other action, including
			// move, up and cancel, sets it to 250. Returning true consumes the event, so the
			// touched view's own click handling does not receive it.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				v.getBackground().setAlpha(150);
				v.invalidate();
			}else{
				v.getBackground().setAlpha(250);
				v.invalidate();
			}
			return true;
		}
	};
	InitHelper initHelper;
	public TopicAdapter(Context context, List<Topic> list,AddFavListener _listener) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost of
		// transparency.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		listener=_listener;
		initHelper=InitHelper.getInstance(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view without a tag is inflated anew, so the cast on the else branch always
		// finds a ViewHolder.
		if (view == null || view.getTag() == null) {
			view = inflater.inflate(R.layout.item_tpclist, null, false);
			holder = new ViewHolder();
			holder.img_icon = (ImageView) view.findViewById(R.id.img_icon_tpc);
			holder.tv_title_cn = (TextView) view.findViewById(R.id.tv_title_tpc_cn);
			holder.layout_top = view.findViewById(R.id.layout_container);
			holder.img_round_bottom = (ImageView) view.findViewById(R.id.img_like);
			holder.img_round_bottom.setOnClickListener(this);
			holder.tv_points_bottom = (TextView) view.findViewById(R.id.tv_point_bottom);
			holder.tv_top5 = (TextView) view.findViewById(R.id.tv_top5);
			holder.tv_topline = (TextView) view.findViewById(R.id.tv_topline);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_content_tpc);
			holder.tv_focus=(TextView) view.findViewById(R.id.tv_focus);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		imageLoader.displayImage(list.get(i).getTpcIcon(), holder.img_icon,options);
		holder.tv_title_cn.setText(list.get(i).title);
		// equals is called on getID(), so a topic with a null ID would throw here; the stored ID
		// is read again on every bind, so a changed current topic shows once the rows are rebound.
		if(list.get(i).getID().equals(initHelper.get(InitHelper.TOPICID))){
			holder.tv_topline.setBackgroundResource(colors[1]);
			holder.img_icon.setBackgroundResource(colors[1]);
			holder.tv_title_cn.setTextColor(context.getResources().getColor(R.color.headline_2));
			holder.tv_top5.setTextColor(context.getResources().getColor(R.color.headline_2));
			holder.tv_content.setTextColor(context.getResources().getColor(R.color.headline_2));
		}else{
			holder.tv_topline.setBackgroundResource(R.drawable.presscolor);
			holder.img_icon.setBackgroundResource(R.drawable.presscolor);
			holder.tv_title_cn.setTextColor(context.getResources().getColor(R.drawable.presscolor));
			holder.tv_top5.setTextColor(context.getResources().getColor(R.drawable.presscolor));
			holder.tv_content.setTextColor(context.getResources().getColor(R.drawable.presscolor));
		}
		holder.img_round_bottom.setPadding(10, 10, 10, 10);
		// For ID "12" and title "Math" the tag is "12,Math"; it is rebuilt on every bind so a
		// recycled view never keeps an older row's tag.
		holder.img_round_bottom.setTag(list.get(i).getID()+","+list.get(i).getTitle());
		holder.tv_content.setText(list.get(i).getContent());
		return view;
	}

	private class ViewHolder {
		View layout_top;
		ImageView img_icon, img_round_bottom;
		TextView tv_title_cn, tv_title_en, tv_points_bottom,tv_top5,tv_topline, tv_content,tv_focus;
	}

	@Override
	public void onClick(View v) {
		// Only img_like is handled, and listener is used without a null check, so the constructor
		// must receive a non-null AddFavListener.
		switch(v.getId()){
		case R.id.img_like:
			listener.addFav(v.getTag().toString());
			break;
		}
	}
	/**
	 * Implemented by the caller to receive the "id,title" string of the tapped topic.
	 */
	public interface AddFavListener{
		void addFav(String idAndTitle);
	}
}
