/*
 * Feeds a mixed home list from JSON objects, choosing each row's layout from the keys an object
 * holds. Section headers, posts with an optional image and voice clip, VOA items and
 * practice-partner entries therefore share one ListView. getView inflates a layout per type and
 * caches its views in a Holder, and matchValues fills them again on every call. Voice state is
 * shared as the selected row plus a status. A tap sets LOADING and asks VoiceMessageHandler to
 * load the clip, and the handler reports progress back through voiceMessageListener. Each change
 * calls notifyDataSetChanged, so only the selected row shows the spinner or the playing state.
 * Avatar and source-name taps go through the adapter's own onClick, which starts
 * ChildFragmentActivity.
 */
package com.example.push_adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.google.gson.JsonObject;
import com.telvafen.fragments.QuanziDetailFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class Newmainadapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * The view-type values run from 0 to 7 and must stay below getViewTypeCount, because ListView
	 * needs every type to be in the range zero to count minus one.
	 */
	public static final int INDEX_JINGXUAN=0;
	public static final int JINGXUAN=1;
	public static final int VOA=2;
	public static final int HELIAN=3;
	public static final int INDEX_HELIAN=4;
	public static final int INDEX_XUEBA=5;
	public static final int XUEBA=6;
	public static final int INDEX_VOA=7;
	List<JsonObject> mList=new ArrayList<JsonObject>();
	LayoutInflater inflater;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	Context context;
	/**
	 * A row at this position is not rebound in getView. The value -1 matches no row, so every row
	 * is rebound.
	 */
	private int selected_position = -1;
	
	/**
	 * selected is the row whose clip is loading or playing and status is its VoiceMessagStatus
	 * value. Both are -1 when no clip is active.
	 */
	private int selected=-1;
	private int status=-1;
	VoiceMessageHandler voiceMessageHandler;
	public Newmainadapter(List<JsonObject> list,Context context) {
		this.mList=list;
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		this.imageLoader=ImageLoader.getInstance();

		// Avatars use a round placeholder for the stub, empty and failed cases. They are drawn
		// with a 360dp corner radius converted to pixels.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round)
				.cacheInMemory(true) 
				.cacheOnDisc(true) 
				.displayer(new RoundedBitmapDisplayer(new Utils(context).dip2px(360)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		voiceMessageHandler= new VoiceMessageHandler(context, voiceMessageListener);
	}
	
	MainAdapterClickListener listener;
	
	/**
	 * The listener is only used by playVoice, which dereferences it, so it must be set before that
	 * call.
	 */
	public void setOnMainAdapterClickListeners(MainAdapterClickListener listener){
		this.listener=listener;
	}
	
	public interface MainAdapterClickListener{
		
		void onControllerClick(String... url);
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// This has no bounds check, unlike a null-returning variant, so an out-of-range position
		// throws.
		return mList.get(position).getAsJsonObject();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	
		Holder holder=null;
		int type=getItemViewType(position);
		// ListView only hands back a convertView of the same view type, so the cached Holder
		// matches the layout for this type.
		if(convertView==null){
			holder=new Holder();
			if(type==INDEX_JINGXUAN){
				convertView=inflater.inflate(R.layout.item_header_newmain, null);
				holder.tv_index_daizou=(TextView) convertView.findViewById(R.id.tv_title);
				
			} else if(type==JINGXUAN) {
				convertView=inflater.inflate(R.layout.item_jingxuan, null);
				holder.tv_name_jingxuan=(TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_extra_jingxuan=(TextView) convertView.findViewById(R.id.tv_extra);
				holder.tv_title_jingxuan=(TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_text_jingxuan=(TextView) convertView.findViewById(R.id.tv_content);
				holder.img_icon_jingxuan=(ImageView) convertView.findViewById(R.id.img);
				holder.img_content_jingxuan=(ImageView) convertView.findViewById(R.id.img_content);
				holder.tv_voice_jingxuan=(TextView) convertView.findViewById(R.id.tv_voice);
				holder.pbar_jingxuan=(ProgressBar) convertView.findViewById(R.id.pbar);
				holder.img_player_jingxuan=(ImageView) convertView.findViewById(R.id.img_player);
				
			}else if(type==VOA){
				convertView=inflater.inflate(R.layout.item_voa_home, null);
				holder.tv_title_voa=(TextView) convertView.findViewById(R.id.tv_title);
				holder.img_voa=(ImageView) convertView.findViewById(R.id.img);
				setVoaImageLayoutparams(holder.img_voa);
			}else if(type==HELIAN){
				convertView=inflater.inflate(R.layout.item_helian, null);
				holder.tv_title_match=(TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_extra=(TextView) convertView.findViewById(R.id.tv_extra);
				holder.img_match=(ImageView) convertView.findViewById(R.id.img);
				holder.img_speaker=(ImageView) convertView.findViewById(R.id.img_speaker);
				holder.tv_content_match=(TextView) convertView.findViewById(R.id.tv_content);
				holder.pbar=(ProgressBar) convertView.findViewById(R.id.pbar);
			}else if(type==INDEX_HELIAN){
				convertView=inflater.inflate(R.layout.item_header_newmain, null);
				holder.tv_index_match=(TextView) convertView.findViewById(R.id.tv_title);
			}
			else if(type==INDEX_XUEBA){
				convertView=inflater.inflate(R.layout.item_header_newmain, null);
				holder.tv_index_match=(TextView) convertView.findViewById(R.id.tv_title);
			}
			else if(type==INDEX_VOA){
				convertView=inflater.inflate(R.layout.item_header_newmain, null);
				holder.tv_index=(TextView) convertView.findViewById(R.id.tv_title);
			}
			convertView.setTag(holder);
		}else {
			holder=(Holder) convertView.getTag();
		}
		// A row at selected_position keeps the contents it already shows.
		if(selected_position!=position)
		matchValues(position, holder);
		return convertView;
	}
	
	protected void matchValues(final int position,Holder holder) {
		final JsonObject hashMap=mList.get(position);
		// Dispatches on the same key-based type that getView used to pick the layout.
		int type=getItemViewType(position );
		if(type==INDEX_JINGXUAN){
			holder.tv_index_daizou.setText(hashMap.get("index_daizou").getAsString());
		}else if(type==JINGXUAN){
			holder.tv_name_jingxuan.setText(hashMap.get("screen_name").getAsString());
			
			holder.tv_extra_jingxuan.setText("来自:"+hashMap.get("name").getAsString());
			holder.tv_extra_jingxuan.setOnClickListener(this);
			// The tag holds quanid as an Integer, and onClick turns it into a string for
			// toQuanziDetail.
			holder.tv_extra_jingxuan.setTag(hashMap.get("quanid").getAsInt());
			imageLoader.displayImage(hashMap.get("icon_url").getAsString(), holder.img_icon_jingxuan,options);
			holder.img_icon_jingxuan.setOnClickListener(this);
			// The whole row object is stored on the avatar so onClick can read mid or frommid and
			// screen_name from it.
			holder.img_icon_jingxuan.setTag(hashMap);
			holder.tv_title_jingxuan.setText(hashMap.get("title").getAsString());
			holder.tv_text_jingxuan.setMaxLines(4);
			final String text=hashMap.get("text").getAsString();
			// Empty text hides the view. Any other text is parsed as HTML and shown, cut to at
			// most four lines.
			if(text.equals("")){
				holder.tv_text_jingxuan.setVisibility(View.GONE);
			}else {
				holder.tv_text_jingxuan.setVisibility(View.VISIBLE);
				holder.tv_text_jingxuan.setText(Html.fromHtml(text));
			}
			// The extras key must be present. If its value is not a JSON object, such as JSON
			// null, all media views are hidden.
			if(hashMap.get("extras").isJsonObject()){
				JsonObject extras=hashMap.get("extras").getAsJsonObject();
				// A missing voice or image key stays "", which hides the matching views below.
				String voice="";
				String image="";
				if(extras.has("voice")){
					voice=extras.get("voice").getAsString();
				}if(extras.has("image")){
					image=extras.get("image").getAsString();
				}
				if(image.equals("")){
					holder.img_content_jingxuan.setVisibility(View.GONE);	
				}else {
					holder.img_content_jingxuan.setVisibility(View.VISIBLE);
					imageLoader.displayImage(image, holder.img_content_jingxuan,  new AnimateFirstDisplayListener());
				}
				if(voice.equals("")){
					holder.tv_voice_jingxuan.setVisibility(View.GONE);
					holder.pbar_jingxuan.setVisibility(View.GONE);
					holder.img_player_jingxuan.setVisibility(View.GONE);
				}else {
					holder.tv_voice_jingxuan.setVisibility(View.VISIBLE);
					// The duration is in milliseconds and integer division drops the remainder;
					// for example, 15300 shows as 15'.
					holder.tv_voice_jingxuan.setText(extras.get("voice_duration").getAsInt()/1000+"'");
					holder.tv_voice_jingxuan.setTag(voice);
					holder.tv_voice_jingxuan.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// This marks the row before loading starts, and the redraw shows the
							// spinner at once, before the handler reports back.
							selected=position;
							status=VoiceMessagStatus.LOADING;
							voiceMessageHandler.loadingVoice(arg0.getTag().toString(), position);
							notifyDataSetChanged();
						}
					});
					// status: 1 loading, 4 playing, 5 stopped
					if(selected==position){
						if(status==VoiceMessagStatus.LOADING){
							holder.pbar_jingxuan.setVisibility(View.VISIBLE);
							holder.img_player_jingxuan.setVisibility(View.GONE);
						}if(status==VoiceMessagStatus.PLAYING){
							holder.pbar_jingxuan.setVisibility(View.GONE);
							holder.img_player_jingxuan.setVisibility(View.VISIBLE);
							voiceMessageHandler.playAnimation(holder.img_player_jingxuan);
							
						}if(status==VoiceMessagStatus.PLAYING_COMPLETED){
							holder.pbar_jingxuan.setVisibility(View.GONE);
							holder.img_player_jingxuan.setVisibility(View.GONE);
							voiceMessageHandler.stopAnimation();
						}
					}else {
						
						holder.pbar_jingxuan.setVisibility(View.GONE);
						holder.img_player_jingxuan.setVisibility(View.GONE);
					}
						
					
					
				}
				
				
			}else {
				// Without an extras object, every media view is hidden so a recycled row shows no
				// leftover image or clip.
				holder.img_content_jingxuan.setVisibility(View.GONE);
				holder.tv_voice_jingxuan.setVisibility(View.GONE);
				holder.pbar_jingxuan.setVisibility(View.GONE);
				holder.img_player_jingxuan.setVisibility(View.GONE);
			}
		}else if(type==VOA){
			holder.tv_title_voa.setText(hashMap.get("title").getAsString());
			// The VOA image uses the loader's default options, without the round avatar styling.
			ImageLoader.getInstance().displayImage(hashMap.get("imageurl").getAsString(), holder.img_voa);
		}else if(type==HELIAN){
			holder.tv_title_match.setText(hashMap.get("screen_name").getAsString());
			imageLoader.displayImage(hashMap.get("icon_url").getAsString(), holder.img_match,options);
			holder.img_match.setOnClickListener(this);
			holder.tv_content_match.setText(context.getString(R.string.lianxihuati)+hashMap.get("title").getAsString());
			holder.img_match.setTag(hashMap);
			// xingzuo must be a JSON number, because it is read as an int.
			setUserGenderAndXingzuo(hashMap.get("user_gender").getAsString(),hashMap.get("xingzuo").getAsInt(), holder.tv_extra);
			// The speaker icon is reset before the state check so a recycled row does not keep the
			// selected icon.
			holder.img_speaker.setImageResource(R.drawable.speaker);
			holder.img_speaker.setTag(hashMap.get("voiceurl").getAsString());
			holder.img_speaker.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selected=position;
					status=VoiceMessagStatus.LOADING;
					voiceMessageHandler.loadingVoice(v.getTag().toString(), position);
					notifyDataSetChanged();
				}
			});
			
			// The HELIAN row follows the same pattern as a post's voice clip, but the speaker icon
			// changes instead of an animation running.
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
			}else {
				
				holder.pbar.setVisibility(View.GONE);
				holder.img_speaker.setImageResource(R.drawable.speaker);
			}
			
		}else if(type==INDEX_HELIAN){
			// These header titles are fixed text. The INDEX_JINGXUAN header takes its title from
			// the object instead.
			holder.tv_index_match.setText("口语合练");
		}else if(type==INDEX_VOA){
			holder.tv_index.setText("VOA精选 ");
		}
	}
	/**
	 * Any gender other than "m", including an empty string, gets the second label and the girl
	 * icon. The shown text is InitHelper's string for the number followed by the gender label.
	 */
	protected void setUserGenderAndXingzuo(String user_gender, int xingzuo,
			TextView tv_extra) {
		String gender = "", xz = "";
		if (user_gender.equals("m")) {
			gender = context.getString(R.string.dashixiong);
			tv_extra.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_more_boy, 0);
		} else {
			gender = context.getString(R.string.xiaoshimei);
			tv_extra.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_more_girl, 0);
		}
		xz = InitHelper.getInstance(context).getXingZ(xingzuo + "");
		tv_extra.setText(xz + gender);
	}
	@Override
	public int getItemViewType(int position) {
		JsonObject hashMap=mList.get(position).getAsJsonObject();
		// The first matching key wins. For example, an object with both quanid and imageurl is a
		// JINGXUAN row, and one with none of these keys becomes an INDEX_VOA header.
		if(hashMap.has("quanid")){
			return JINGXUAN ;
		}else if(hashMap.has("imageurl")) {
			return VOA;
		}else if(hashMap.has("frommid")){
			return HELIAN;
		}else if(hashMap.has("index_daizou")){
			return INDEX_JINGXUAN;
		}else if(hashMap.has("xueba_index")){
			return INDEX_XUEBA;
		}
		else if(hashMap.has("index_match")){
			return INDEX_HELIAN;
		}else {
			return INDEX_VOA;
		}
		
	}
	@Override
	public int getViewTypeCount() {
		// This is one more than the largest type constant, 7.
		return 8;
	}
	private class Holder {
		TextView tv_index_daizou;
		ImageView img_flag_voa;
		ImageView img_icon_jingxuan;
		ImageView img_content_jingxuan;
		ProgressBar pbar_jingxuan;
		ImageView img_player_jingxuan;
		TextView tv_voice_jingxuan;
		TextView tv_name_jingxuan;
		TextView tv_extra_jingxuan;
		TextView tv_title_jingxuan;
		TextView tv_text_jingxuan;
		ImageView img_match;
		ImageView img_speaker;
		ProgressBar pbar;
		TextView tv_content_match;
		TextView tv_title_match;
		TextView tv_extra;
		TextView tv_index_match;
		TextView tv_title_voa;
		ImageView img_voa;
		TextView tv_index;
		
	}
	protected void setVoaImageLayoutparams(ImageView imageView){
		// The image is the screen width less 10dp wide, with its height at 14/25 of that. For
		// example, a width of 1050 px gives 1050*14/25 = 588 px.
		int sc_w = context.getResources().getDisplayMetrics().widthPixels-new Utils(context).dip2px(10);
		int sc_h = sc_w * 14 / 25;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sc_w, sc_h);
		imageView.setLayoutParams(lp);

	}
	
	// Fits the loaded content image within 240x320 keeping its aspect ratio
	private class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			
			// The width cap comes first and the height cap second, so both limits hold. For
			// example, 480x360 becomes 240x180, and 200x800 becomes 80x320, with values truncated
			// to int.
			if (loadedImage != null) {
				int w = loadedImage.getWidth();
				int h = loadedImage.getHeight();
				float scale = (float) w / h;

				if (w > 240) {
					w = 240;
					h = (int) (240 / scale);
				}
				if (h > 320) {
					h = 320;
					w = (int) (320 * scale);
				}
				ImageView imageView = (ImageView) view;
				 // New params replace the old ones, so the placement below tv_content and the 4dp
				 // margins are set again on each load.
				 RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w, h);
				 lp.addRule(RelativeLayout.BELOW, R.id.tv_content);
				 lp.topMargin=new Utils().dip2px(4, context);
				 lp.leftMargin=new Utils().dip2px(4, context);
				imageView.setLayoutParams(lp);
			}
		}
	}
	/**
	 * Passes the mid, screen name and fragment class name to ChildFragmentActivity, which is given
	 * ShowProfileFragment to show.
	 */
	protected void toUserProfile(String mid, String screen_name) {
		Intent intent = new Intent(context, ChildFragmentActivity.class);
		intent.putExtra("mid", mid);
		intent.putExtra("classname", ShowProfileFragment.class.getName());
		intent.putExtra("screen_name", screen_name);
		context.startActivity(intent);
	}
	@Override
	public void onClick(View arg0) {
		int id=arg0.getId();
		switch (id) {
		case R.id.img:
			JsonObject object=(JsonObject) arg0.getTag();
			String mid="";
			// Post objects carry mid and HELIAN objects carry frommid, so the code falls back to
			// frommid.
			if(object.has("mid")) {
				mid=object.get("mid").getAsString();
			}else {
				mid=object.get("frommid").getAsString();
			}
			toUserProfile(mid, object.get("screen_name").getAsString());
			break;
		case R.id.tv_extra:
			toQuanziDetail(arg0.getTag().toString());
			break;
		default:
			break;
		}
		
	}
	/**
	 * The cast requires the adapter's context to be an Activity.
	 */
	protected void toQuanziDetail(String quanid) {
		Intent intent=new Intent(context, ChildFragmentActivity.class);
		intent.putExtra("classname", QuanziDetailFragment.class.getName());
		intent.putExtra("quanid", quanid);
		((Activity)context).startActivity(intent);
		
	}
	
	/**
	 * Clears the skipped position so the next redraw rebinds every row.
	 */
	public void resetSelectPosition() {
		selected_position = -1;
		this.notifyDataSetChanged();
	}
	protected void playVoice(String url) {
		listener.onControllerClick(url);
		
	}
	
	/**
	 * The handler reports each status change for a row here. The shared state is updated and the
	 * list redrawn, and the outer status field is named explicitly because the parameter shadows
	 * it.
	 */
	VoiceMessageHandler.VoiceMessageListener voiceMessageListener=new VoiceMessageHandler.VoiceMessageListener() {
		
		@Override
		public void voiceMessageStatusChange(int pos, int status) {
			selected=pos;
			Newmainadapter.this.status=status;
			notifyDataSetChanged();
		}
	};
	/**
	 * The shared state is cleared and redrawn before playback stops, so no row keeps a spinner or
	 * playing state.
	 */
	public void stopPlay() {
		selected=-1;
		status=-1;
		notifyDataSetChanged();
		voiceMessageHandler.stopPlay();
	}
}
