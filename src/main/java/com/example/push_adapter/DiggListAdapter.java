/*
 * Lists Digg items in a single row layout, showing title, formatted publish date, HTML
 * description, catalog and an image loaded by Universal Image Loader. getView reuses rows through
 * a Holder, fills them in bindData, and then colours the flag view by row position. refresh
 * redraws the rows from the same list object given to the constructor, so callers change that list
 * first and then call refresh.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Digg;
import com.telvafen.main.R;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiggListAdapter extends BaseAdapter{
	List<Digg> diggs; //全部数据
	
	LayoutInflater inflater;
	Context context;	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Seven headline colours, cycled by row index in getView.
	 */
	int[] colors = new int[]{R.color.headline_1 , R.color.headline_2 , R.color.headline_3 , 
			R.color.headline_4 , R.color.headline_5 , R.color.headline_6 ,R.color.headline_7};
	int[] bgs = new int[]{R.drawable.shape_border1 , R.drawable.shape_border2 , R.drawable.shape_border3 , 
			R.drawable.shape_border4 , R.drawable.shape_border5 , R.drawable.shape_border6 , R.drawable.shape_border7};
	public DiggListAdapter(List<Digg> _diggs , Context _context){
		diggs = _diggs;
		context = _context;
		inflater = LayoutInflater.from(_context);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
							.showStubImage(R.drawable.default1)
							.showImageForEmptyUri(R.drawable.default1)
							.showImageOnFail(R.drawable.default1)
							.cacheInMemory(true)
							.cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.build();
	}
	
	@Override
	public int getCount() {
		return diggs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void refresh(){
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		Holder holder;
		if(view == null){
			view = inflater.inflate(R.layout.item_digg, null);
			holder = new Holder();
			holder.layout_holder = view;
			holder.tv_title = (TextView)view.findViewById(R.id.tv_title_digg);
			holder.tv_pubdate = (TextView)view.findViewById(R.id.tv_pubdate_digg);
			holder.tv_desc = (TextView)view.findViewById(R.id.tv_desc);
			holder.img_icon = (ImageView)view.findViewById(R.id.img_digg);
			holder.tv_flag = (TextView)view.findViewById(R.id.tv_flag_digg);
			holder.tv_catalog =(TextView)view.findViewById(R.id.tv_catalog_digg);
			view.setTag(holder);
		}else{
			holder = (Holder)view.getTag();
		}
		
		bindData(holder,diggs.get(i));
		// Cycles through the seven colours: row 9 gives 9 % 7 = 2, the third colour; it is set on
		// every bind so a recycled row takes the colour of its new position.
		holder.tv_flag.setBackgroundResource(colors[i % 7]);
		return view;
	}
	
	void bindData(Holder holder , Digg digg){
		holder.tv_title.setText(digg.getTitle());
		// The publish date is held as a numeric string and parsed to a long before formatting; a
		// non-numeric value throws NumberFormatException here.
		holder.tv_pubdate.setText(Utils.getDateTimeFromLong(Long.parseLong(digg.getPubdate())));
		holder.img_icon.setVisibility(View.VISIBLE);
		// The description is parsed as HTML, so its tags become styled text instead of showing as
		// written.
		holder.tv_desc.setText(Html.fromHtml(digg.getDesc()));
		holder.tv_catalog.setText(digg.getCatalog());
		// The options show default1 while loading, for an empty URI and on failure, and cache the
		// bitmap in memory and on disc.
		imageLoader.displayImage(digg.getScaleImage(), holder.img_icon,options);
	}
	
	private class Holder{
		TextView tv_title;
		TextView tv_pubdate;
		TextView tv_desc;
		TextView tv_flag;
		View layout_holder;
		TextView tv_catalog;
		ImageView img_icon;
	}
}
