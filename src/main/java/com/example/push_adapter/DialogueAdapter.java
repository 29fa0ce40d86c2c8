/*
 * Shows a two-sided dialogue as list rows built from JSON objects, picking one of two row layouts
 * from each object's "role" value. getView inflates or reuses a row, keeps its child views in a
 * ViewHolder, and passes it to bindTypeA or bindTypeB. Those methods set the "text_en" text and
 * tag the row container with its JSON object. A play position stored in the adapter gives one row
 * the active speaker icon and colour. Taps on a row container go to the registered
 * DialogueViewClickListener along with the row position.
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
import android.widget.TextView;

import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.telvafen.main.MyApplication;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.main.utils.RecordUtil;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DialogueAdapter extends BaseAdapter implements View.OnClickListener{
	Context context;
	List<JsonObject> list;
	LayoutInflater inflater;
	LinearLayout.LayoutParams layoutParams;
	ImageLoader imageLoader;
	Profile profile;
	String mid;
	InterfaceHandler interfaceHandler;
	public static final int TYPE_A = 0;
	public static final int TYPE_B = 1;
	int displayWidth = 0;
	int paddingBig = 0;
	int paddingSmall = 0;
	Utils utils;
	DBHelper dbHelper;
	String usericon;
	MyApplication app;
	/**
	 * Row index drawn as playing; the starting value -1 matches no row, since positions start at
	 * 0.
	 */
	private int CurrentPlayPosition=-1;
	RecordUtil rec;
	
	DisplayImageOptions options;
	
	AnimationDrawable animationDrawable;
	/**
	 * Keeps the caller's list object itself, so later edits to that list appear after
	 * notifyDataSetChanged; the image options show the default icon while loading, for an empty
	 * URI and on failure, and cache in memory and on disc.
	 */
	public DialogueAdapter(Context _context , List<JsonObject> _list){
		context = _context;
		list = _list;
		inflater = LayoutInflater.from(context);
		app = (MyApplication)context.getApplicationContext();
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon)
		.showImageForEmptyUri(R.drawable.defaulticon)
		.showImageOnFail(R.drawable.defaulticon)
		.cacheInMemory(true) 
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build(); 
		utils = new Utils(context);
		displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		mid = InitHelper.getInstance(context).getMid();
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	public void setInterfaceHandler(InterfaceHandler _handler){
		interfaceHandler = _handler;
	}
	/**
	 * Only stores the index; a row's highlight changes when the list next redraws it, for example
	 * after updateItem or notifyDataSetChanged.
	 */
	public void setPostion(int position) {
		CurrentPlayPosition=position;
	}
	public int getPosition(){
		return CurrentPlayPosition;
	}
	@Override
	public int getItemViewType(int position){
		
		// Gson's get returns null for a missing key, so an item without "role" throws here; role 0
		// gives TYPE_A and every other value, such as 1 or 2, gives TYPE_B.
		int role = list.get(position).get("role").getAsInt();
		if (role == 0){
			return TYPE_A;
		}else{
			return TYPE_B;
		}
	}
	
	@Override
	public int getViewTypeCount(){
		// Must match the number of values getItemViewType can return, so the list only hands a
		// recycled row to a position of the same type.
		return 2;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	public void updateItem(List<Msg> _chatData){
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		int type = getItemViewType(position);
		// A recycled view always has the same type as this position, so its stored ViewHolder has
		// the fields for that type filled in.
		if (convertView == null){
			viewHolder  = new ViewHolder();
			
			switch(type){
			case TYPE_A:
				convertView = inflater.inflate(R.layout.item_dialogue_a, null);
				viewHolder.tv_a = (TextView)convertView.findViewById(R.id.tv_a);
				viewHolder.img_a = (ImageView)convertView.findViewById(R.id.img_a);
				viewHolder.view_a = convertView.findViewById(R.id.layout_container);
			break;
			
			case TYPE_B:
				convertView = inflater.inflate(R.layout.item_dialogue_b, null);
				viewHolder.tv_b = (TextView)convertView.findViewById(R.id.tv_b);
				viewHolder.img_b = (ImageView)convertView.findViewById(R.id.img_b);
				viewHolder.view_b = convertView.findViewById(R.id.layout_container);
				
				
			break;
			}
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		
		switch(type){
		case TYPE_A:
			bindTypeA(viewHolder,position);
		break;
		
		case TYPE_B:
			bindTypeB(viewHolder,position);
		break;
		}
		
		return convertView;
	}
	
	protected void bindTypeA(ViewHolder holder , final int pos){
		// A new listener is set on every bind so that a recycled row reports its current position,
		// not the position it was first built for.
		holder.view_a.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(mChatAapterListener != null){
	  				  mChatAapterListener.onAdapterControlClick(v, pos);
	  			}
			}
		});
		JsonObject obj = list.get(pos);
		holder.tv_a.setText(obj.get("text_en").getAsString());
		// The tag lets whoever gets the click read this row's JSON object from the view passed in.
		holder.view_a.setTag(obj);
		// Both branches set the icon and the colour, so a recycled row that was highlighted is
		// reset when it shows another position.
		if(getPosition()==pos){
			holder.img_a.setImageResource(R.drawable.ic_speaker_a_on);
			holder.tv_a.setTextColor(context.getResources().getColor(R.color.lianglan));
		}else{
			holder.img_a.setImageResource(R.drawable.ic_speaker_a);
			holder.tv_a.setTextColor(context.getResources().getColor(R.color.qianhei));
		}
	}
	
	protected void bindTypeB(ViewHolder holder,final int pos){
		holder.view_b.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(mChatAapterListener != null){
	  				  mChatAapterListener.onAdapterControlClick(v, pos);
	  			}
			}
		});
		JsonObject obj = list.get(pos);
		holder.tv_b.setText(obj.get("text_en").getAsString());
		holder.view_b.setTag(obj);
		if(getPosition()==pos){
			holder.img_b.setImageResource(R.drawable.ic_speaker_b_on);
			holder.tv_b.setTextColor(context.getResources().getColor(R.color.lianglan));
		}else{
			holder.img_b.setImageResource(R.drawable.ic_speaker_b);
			holder.tv_b.setTextColor(context.getResources().getColor(R.color.qianhei));
		}
	}
	
	class ViewHolder{
		TextView tv_a;
		TextView tv_b;
		ImageView img_a;
		ImageView img_b;
		View view_a;
		View view_b;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Fills the view with tabs instead of text, one per whole second plus five; for example 12500
	 * ms gives 12 + 5 = 17 tabs, so a longer duration makes a wider view.
	 */
	protected void setTextViewWidth(TextView tv , int duration){
		StringBuilder builder = new StringBuilder();
		int durs = duration / 1000;
		durs += 5;
		for (int i = 0; i < durs; i++) {
			builder.append("\t");
		}
		tv.setText(builder);
	}
	
	protected void bindDataGuest(Msg msg , ViewHolder holder,int pos){
	}
	
	
	/**
	 * Callback for taps on a row container; groupPosition is the adapter position of the tapped
	 * row.
	 */
	public interface DialogueViewClickListener{
	    public void onAdapterControlClick(View childView, int groupPosition);
	}
	DialogueViewClickListener mChatAapterListener;
	public void setOnChatAdapterListener(DialogueViewClickListener _listener){
	    mChatAapterListener = _listener;
	}
	
}
