/*
 * Lists users from JSON objects, showing name, avatar, a gender and sign line, a title, and a
 * voice message that plays when its speaker icon is tapped. bindData fills each reused row,
 * storing the voice URL on the speaker view and the JSON object on the avatar. Playback state
 * lives in two fields, selected and status, written both by the speaker click and by the
 * VoiceMessageHandler callback. Each change calls notifyDataSetChanged, and bindData then redraws
 * the progress bar and icon for the selected row. Tapping an avatar opens a profile screen, and
 * stopPlay clears the state and stops playback.
 */
package com.example.push_adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.google.gson.JsonObject;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HelianAdapter extends BaseAdapter implements View.OnClickListener {
	Context context;
	List<JsonObject> mList;
	LayoutInflater inflater;
	/**
	 * Host activity; the constructor accepts a ChildFragmentActivity or a HomePage, and any other
	 * Context makes the cast throw ClassCastException.
	 */
	Activity childFragmentActivity;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	VoiceMessageHandler mVoiceMessageHandler;

	
	public HelianAdapter(Context _context,List<JsonObject> _mList) {
		this.context = _context;
		this.mList = _mList;
		inflater = LayoutInflater.from(context);
		if(_context instanceof ChildFragmentActivity)
			childFragmentActivity = (ChildFragmentActivity)_context;
		else
			childFragmentActivity = (HomePage)_context;
		imageLoader = ImageLoader.getInstance(); 
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.defaulticon)
			.showImageForEmptyUri(R.drawable.defaulticon)
			.showImageOnFail(R.drawable.defaulticon)
			.cacheInMemory(true) 
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build(); 
		// The handler reports status changes through voiceMessageListener, declared further down;
		// it is already set here because field initialisers run before the constructor body.
		mVoiceMessageHandler = new VoiceMessageHandler(_context, voiceMessageListener);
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
	public View getView(int position, View convertView, ViewGroup vgp) {
		final int pos = position;
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_helian, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_title);
			holder.tv_extra = (TextView)convertView.findViewById(R.id.tv_extra);
			holder.img = (ImageView)convertView.findViewById(R.id.img);
			holder.img_speaker = (ImageView)convertView.findViewById(R.id.img_speaker);
			holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			holder.pbar = (ProgressBar)convertView.findViewById(R.id.pbar);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		bindData(holder,pos);
		return convertView;
	}
	
	protected void bindData(ViewHolder holder,int position){
		JsonObject hashMap = mList.get(position);
		// Every key read in this method must be present in each item; for a missing key get
		// returns null and the call after it throws.
		holder.tv_name.setText(hashMap.get("screen_name").getAsString());
		imageLoader.displayImage(hashMap.get("icon_url").getAsString(), holder.img, options);
		if (hashMap.get("icon_url").getAsString().equals("")){
			
		}
		// One listener, the adapter itself, serves every avatar and tells rows apart by the JSON
		// object stored as the tag below.
		holder.img.setOnClickListener(this);
		holder.tv_content.setText(hashMap.get("title").getAsString());
		holder.img.setTag(hashMap);
		setUserGenderAndXingzuo(hashMap.get("user_gender").getAsString(), hashMap.get("xingzuo").getAsInt(), holder.tv_extra);
		final int positions=position;
		// The plain speaker icon is set before the state checks so a recycled row does not keep
		// another row's selected icon.
		holder.img_speaker.setBackgroundResource(R.drawable.transparent_background);
		holder.img_speaker.setImageResource(R.drawable.speaker);
		holder.img_speaker.setTag(hashMap.get("voiceurl").getAsString());
		holder.img_speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Marks this row as loading before the handler reports back, so the progress bar
				// shows as soon as notifyDataSetChanged redraws the rows.
				selected = positions;
			    status = VoiceMessagStatus.LOADING;
				mVoiceMessageHandler.loadingVoice(arg0.getTag().toString(), positions);
				notifyDataSetChanged();
			}
		});
		// status holds a single value, so at most one of the three checks below runs: LOADING
		// shows the bar, PLAYING hides it and shows the selected icon, PLAYING_COMPLETED hides it
		// and restores the plain icon.
		if(selected==position){
			if(status==VoiceMessagStatus.LOADING){
				holder.pbar.setVisibility(View.VISIBLE);
			}if(status==VoiceMessagStatus.PLAYING){
				holder.pbar.setVisibility(View.GONE);
				holder.img_speaker.setImageResource(R.drawable.speaker_selected);
			}if(status==VoiceMessagStatus.PLAYING_COMPLETED){
				holder.pbar.setVisibility(View.GONE);
				holder.img_speaker.setImageResource(R.drawable.speaker);
			}
		}else{
			holder.pbar.setVisibility(View.GONE);
			holder.img_speaker.setImageResource(R.drawable.speaker);
		}
		
		
		return ;
	}
	
	protected void setUserGenderAndXingzuo(String _gender,int _xingzuo,TextView tv){
		String gender = "";
		// Any value other than "m" gets the second label and the girl icon.
		if(_gender.equals("m")){
			gender = context.getString(R.string.dashixiong);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_boy, 0);
		}else{
			gender = context.getString(R.string.xiaoshimei);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_girl, 0);
		}
		String xingzuo = InitHelper.getInstance(context).getXingZ(_xingzuo + "");
		// The sign text comes first, then the gender label, with no separator between them.
		tv.setText(xingzuo + gender);
	}
	
	protected void toUserProfile(String mid, String screen_name){
		// Starts ChildFragmentActivity with the class name of ShowProfileFragment as the
		// "classname" extra, together with the user id and screen name.
		Intent intent = new Intent(context , ChildFragmentActivity.class);
		intent.putExtra("mid", mid);
		intent.putExtra("classname", ShowProfileFragment.class.getName());
		intent.putExtra("screen_name", screen_name);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img:
			JsonObject j = (JsonObject)v.getTag();
			// Items carry the user id either as "mid" or, when that key is absent, as "frommid".
			if(j.has("mid")){
				toUserProfile(j.get("mid").getAsString(),j.get("screen_name").getAsString());
			}else{
				toUserProfile(j.get("frommid").getAsString(),j.get("screen_name").getAsString());
			}
		}
		
	}
	
	private class ViewHolder{
		TextView tv_name;
		TextView tv_extra;
		ImageView img;
		ImageView img_speaker;
		TextView tv_content;
		ProgressBar pbar;
	}
	/**
	 * -1 in both fields means no row is playing; position -1 matches no row.
	 */
	private int selected = -1;
	private int status=-1;
	VoiceMessageHandler.VoiceMessageListener voiceMessageListener = new VoiceMessageHandler.VoiceMessageListener() {
		
		@Override
		public void voiceMessageStatusChange(int position, int _status) {
			// Replaces both fields with the handler's report and redraws, which moves the loading
			// or playing display to the reported position.
			selected = position;
			status = _status;
			notifyDataSetChanged();
		}
	};
	/**
	 * Clears the state first so every row redraws with the plain icon and no progress bar, then
	 * asks the handler to stop playback.
	 */
	public void stopPlay(){
		selected = -1;
		status = -1;
		notifyDataSetChanged();
		mVoiceMessageHandler.stopPlay();
		return;
	}
}
