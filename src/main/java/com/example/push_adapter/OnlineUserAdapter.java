/*
 * Feeds a list view with one row per user JSON object: a rounded avatar fetched through Universal
 * Image Loader, the screen name, a background that alternates by row, and an online indicator.
 * getView inflates or recycles a row, caching its child views in a Holder, and dataBind fills it
 * from the object at that position. A row tap passes the tapped view, tagged with its JsonObject,
 * to the ChildClickListener registered through addChildClickListener.
 */
package com.example.push_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.push_listener.OnClickListener;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class OnlineUserAdapter extends BaseAdapter {
	private List<JsonObject> mList;
	private Context context;
	private LayoutInflater inflater;
	ChildClickListener listener;
	private static final String GZ_STRING = "gzstring";
	private static final String JIAYOU_STRING = "jiayou";
	boolean showDeleteImageButton = false;
	String guanzhuidString = "";
	String jiayouString = "";
	String currentMid = "";
	ImageLoader imageLoader;
	InitHelper initHelper;
	String[] status = null;
	DisplayImageOptions options;

	public OnlineUserAdapter(Context _context, List<JsonObject> _list) {
		context = _context;
		mList = _list;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		initHelper = InitHelper.getInstance(_context);
		guanzhuidString = initHelper.getSpf(GZ_STRING);
		jiayouString = initHelper.getSpf(JIAYOU_STRING);
		status = initHelper.getStudyStautsStrins();
		// Shared options for every avatar: the default icon shows while loading, for an empty URI
		// and on failure; bitmaps are cached in memory and on disk, drawn with rounded corners of
		// dip2px(360) pixels, in RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(new Utils().dip2px(360, _context)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A recycled row keeps its Holder in the view tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_onlineuser, null);
			holder.view = convertView.findViewById(R.id.layout);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			 holder.img_head = (ImageView) convertView.findViewById(R.id.img_header);
			 holder.ibtn_online = (ImageButton) convertView.findViewById(R.id.ibtn_online);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		dataBind(holder, position);

		return convertView;
	}

	protected void dataBind(Holder holder, int position) {
		// Each object must carry icon_url, screen_name and status; Gson returns null for a missing
		// key, so the getAs call on it would throw.
		JsonObject jo = mList.get(position);
		imageLoader.displayImage(jo.get("icon_url").getAsString(),
				holder.img_head, options);
		holder.tv_name.setText(jo.get("screen_name").getAsString());
		// Even positions get the first colour and odd ones the second: rows 0 and 2 share one
		// shade, rows 1 and 3 the other.
		if (position % 2 == 0) {
			holder.view.setBackgroundColor(Color.parseColor("#002132"));
		} else {
			holder.view.setBackgroundColor(Color.parseColor("#012e46"));
		}
		// The tag lets the click receiver tell which user was tapped; addChildClickListener must
		// be called before any row is clicked, since onClick calls listener directly.
		holder.view.setTag(jo);
		holder.view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.childClick(v);
			}
		});
		
		// Only status 1 shows the button; INVISIBLE keeps its space so the row layout does not
		// shift, and both branches set visibility because a recycled row keeps the previous one.
		if(jo.get("status").getAsInt()==1){
			holder.ibtn_online.setVisibility(View.VISIBLE);
		}else{
			holder.ibtn_online.setVisibility(View.INVISIBLE);
		}
	}

	private class Holder {
		View view;
		TextView tv_name,tv_gender;
		ImageView img_head;
		ImageButton ibtn_online;
	}

	/************* interface +++++++++++++++++++++++++++++++++++++++++++++++++++++++*********************************/

	public interface ChildClickListener {
		void childClick(View view);
	}

	public void addChildClickListener(ChildClickListener _listener) {
		listener = _listener;
	}
}
