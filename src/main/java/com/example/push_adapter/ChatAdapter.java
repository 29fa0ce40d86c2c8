/*
 * Adapts a list of Gson JsonObject chat entries into three row kinds: the other user's messages
 * (A), the current user's own messages (B), and tip rows (T) for action events. getItemViewType
 * picks the kind from the action and from fields, and getView inflates the matching layout and
 * passes the row to the bind method for that kind. Voice rows show their length in seconds and
 * pass clicks, with their position, to a ChatAapterListener. One row, chosen by
 * setCurrentPosition, also shows a status (sending, failed or playing), and every other row is
 * reset to the normal look. Changes to that status appear only when rows are bound again.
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

import com.example.mmode.Msg;
import com.example.myclass.VoiceMessageHandler;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * Returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1, as ListView
	 * requires.
	 */
	public static final int TYPE_A=0;
	public static final int TYPE_B=1;
	public static final int TYPE_T=2;

	int displayWidth=0;

	int paddingBig=0;
	int paddingSmall=0;
	/**
	 * The current user's mid; a message whose from equals it is drawn as the user's own (TYPE_B).
	 */
	String mid="";
	/**
	 * -1 matches no row, since positions start at 0; together with currentStatus it marks the
	 * single row that shows a status.
	 */
	private int currentPosition=-1;
	/**
	 * Status codes read by ViewHolder.initStatus: 1 sending, 2 failed, 4 playing.
	 */
	private int currentStatus=-1;

	Context context;
	VoiceMessageHandler voiceMessageHandler;
	List<JsonObject> list;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	Utils utils;
	LinearLayout.LayoutParams layoutParams;
	AnimationDrawable animationDrawable;
	/**
	 * json_quanyou supplies the icon for TYPE_A rows and json_mine for TYPE_B rows; each must
	 * contain icon_url.
	 */
	JsonObject json_quanyou,json_mine;
	String usericon;
	InterfaceHandler interfaceHandler;
	ChatAapterListener mChatAapterListener;
	public ChatAdapter(Context context, List<JsonObject> list,JsonObject jsonQuanyou,JsonObject json_m) {
		super();
		this.context = context;
		this.list = list;
		this.json_mine = json_m;
		this.json_quanyou = jsonQuanyou;
		voiceMessageHandler=new VoiceMessageHandler(context);
		inflater=LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon)
		.showImageForEmptyUri(R.drawable.defaulticon)
		.showImageOnFail(R.drawable.defaulticon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(new Utils().dip2px(360f, context)))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		utils=new Utils(context);
		displayWidth=context.getResources().getDisplayMetrics().widthPixels;
		mid=InitHelper.getInstance(context).getMid();
		layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	public void setInterfaceHandler(InterfaceHandler ih){
		interfaceHandler=ih;
	}
	/**
	 * Changes only the row; the status set earlier stays and is applied to the new row.
	 */
	public void setCurrentPosition(int pos){ 
		currentPosition=pos;
	}
	public void setCurrentPosition(int pos,int status){
		currentPosition=pos;
		currentStatus=status;
	}

	public int getCurrentPosition(){ 
		return currentPosition;
	}
	@Override
	public int getItemViewType(int position) {
		//没有action的时候为文字或语音信息
		//from等于自己的mid为我自己的
		//否则是群友的
		int action=-1;
		// Any action field makes the row a tip, whatever its from value; e.g.
		// {"from":mid,"msg":"hi"} gives TYPE_B, and the same entry with "action":3 added gives
		// TYPE_T.
		if (list.get(position).has("action")) {
			action=list.get(position).get("action").getAsInt();
		}
		String from="";
		if (list.get(position).has("from")) {
			from=list.get(position).get("from").getAsString();
		}

		return action!=-1?TYPE_T:(from.equals(mid)?TYPE_B:TYPE_A);
	}
	@Override
	public int getViewTypeCount() {

		// Must equal the number of TYPE_ constants, or ListView's recycler would mix up layouts.
		return 3;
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

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final int type=getItemViewType(pos);
		ViewHolder holder;
		// Only the fields for this type are filled in. Because ListView recycles views by view
		// type, a recycled convertView always carries a holder of the same kind.
		if (convertView==null) {
			holder=new ViewHolder();
			switch (type) {
			case TYPE_A:
				convertView=inflater.inflate(R.layout.item_chat_a, null);
				holder.tv_a=(TextView) convertView.findViewById(R.id.tv_a);
				holder.img_a=(ImageView) convertView.findViewById(R.id.img_a);
				holder.pbar_a=(ProgressBar) convertView.findViewById(R.id.pbar_a);
				holder.img_error_a=(ImageView) convertView.findViewById(R.id.img_load_error_a);

				holder.img_play_a=(ImageView) convertView.findViewById(R.id.img_play_a);
				holder.tv_msg_a=(TextView) convertView.findViewById(R.id.tv_msg_a);
				break;
			case TYPE_B:
				convertView=inflater.inflate(R.layout.item_chat_b, null);
				holder.tv_b=(TextView) convertView.findViewById(R.id.tv_b);
				holder.img_b=(ImageView) convertView.findViewById(R.id.img_b);
				holder.pbar_b=(ProgressBar) convertView.findViewById(R.id.pbar_b);
				holder.img_error_b=(ImageView) convertView.findViewById(R.id.img_load_error_b);

				holder.img_play_b=(ImageView) convertView.findViewById(R.id.img_play_b);
				holder.tv_msg_b=(TextView) convertView.findViewById(R.id.tv_msg_b);
				break;
			case TYPE_T:
				convertView=inflater.inflate(R.layout.item_tishi, null);
				holder.tv_tips=(TextView) convertView.findViewById(R.id.tv_content);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Anything that isn't TYPE_A or TYPE_B is bound as a tip, matching getItemViewType's three
		// outcomes.
		if (type==TYPE_A) {
			bindTypeA(holder,pos);
		}else if(type==TYPE_B){
			bindTypeB(holder,pos);
		}else {
			bindTypeT(holder, pos);
		}
		return convertView;
	}
	protected void bindTypeA(ViewHolder holder,final int pos) {
		JsonObject object=list.get(pos);
		imageLoader.displayImage(json_quanyou.get("icon_url").getAsString(), holder.img_a, options);
		if (object.has("voice")) {
			// voice_duration is in milliseconds and integer division truncates, e.g. 12500 gives
			// 12 and the text 12'.
			int length=object.get("voice_duration").getAsInt()/1000;
			voiceMessageHandler.setVoiceTextLengthRequestLayout(holder.tv_a, length, 10);
			holder.img_play_a.setVisibility(View.VISIBLE);
			holder.tv_msg_a.setVisibility(View.GONE);
			holder.tv_a.setText(length+"\'");
			holder.tv_a.setVisibility(View.VISIBLE);
			// A new listener is attached on each bind so it captures this row's position; the
			// entry is set as the tag for the listener to read.
			holder.tv_a.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mChatAapterListener!=null) {
						mChatAapterListener.onAdapterControlClick(v, pos);
					}
					
				}
			});
			holder.tv_a.setTag(object);
			
		}
		// Checked after voice, so an entry with both keys ends up showing its text and hiding the
		// voice widgets.
		if (object.has("msg")) {
			holder.tv_a.setVisibility(View.GONE);
			holder.tv_msg_a.setText(object.get("msg").getAsString());
			holder.tv_msg_a.setVisibility(View.VISIBLE);
			holder.img_play_a.setVisibility(View.GONE);
		}
		// Only the row at currentPosition gets currentStatus; every other row is reset so recycled
		// views lose old progress or error icons.
		if (getCurrentPosition()==pos) {
			holder.initStatus(TYPE_A,currentStatus);
		}else {
			holder.initNormalStatus(TYPE_A);
		}
	}
	protected void bindTypeB(ViewHolder holder,final int pos) {
		JsonObject object=list.get(pos);
		imageLoader.displayImage(json_mine.get("icon_url").getAsString(), holder.img_b, options);
		if (object.has("voice")) {
			int length=object.get("voice_duration").getAsInt()/1000;
			voiceMessageHandler.setVoiceTextLengthRequestLayout(holder.tv_b, length, 10);
			holder.tv_b.setText(length+"\'");
			holder.img_play_b.setVisibility(View.VISIBLE);
			holder.tv_b.setVisibility(View.VISIBLE);
			holder.tv_msg_b.setVisibility(View.GONE);
			holder.tv_b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mChatAapterListener!=null) {
						mChatAapterListener.onAdapterControlClick(v, pos);
					}
					
				}
			});
			holder.tv_b.setTag(object);
		}
		if (object.has("msg")) {
			holder.tv_b.setVisibility(View.GONE);
			holder.tv_msg_b.setText(object.get("msg").getAsString());
			holder.img_play_b.setVisibility(View.GONE);
			holder.tv_msg_b.setVisibility(View.VISIBLE);
		}
		if (getCurrentPosition()==pos) {
			holder.initStatus(TYPE_B,currentStatus);
		}else {
			holder.initNormalStatus(TYPE_B);
		}
	}
	protected void bindTypeT(ViewHolder holder,final int pos) {
		// Safe to read unguarded because only entries with an action are classified as TYPE_T.
		final int action=list.get(pos).get("action").getAsInt();

		String tips=getActionStringByCode(action);
		// An empty string from getActionStringByCode means an unrecognized code, and the tip row
		// is hidden.
		if (tips.equals("")) {
			holder.tv_tips.setVisibility(View.GONE);
		}else {
			holder.tv_tips.setVisibility(View.VISIBLE);
			holder.tv_tips.setText(tips);
			// Cleared first because a recycled tip view may still hold the reconnect listener from
			// another row; only ACTION_DISCONNECTION_MINE is made clickable.
			holder.tv_tips.setOnClickListener(null);
			if (action==ChatMessageHandler.ACTION_DISCONNECTION_MINE) {
				holder.tv_tips.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mChatAapterListener!=null) {
							mChatAapterListener.onAdapterControlClick(v, pos);
						}
						
					}
				});
			}
		}
		
	}
	class ViewHolder{
		TextView tv_a;
		ImageView img_a,img_play_a;
		ImageView img_b,img_play_b;
		ImageView img_error_a,img_error_b;
		ProgressBar pbar_a,pbar_b;
		TextView tv_b;
		TextView tv_msg_a,tv_msg_b;
		TextView tv_tips;
		/**
		 * Hides the progress bar and error icon and restores the static play image for the given
		 * side; other types are ignored.
		 */
		void initNormalStatus(int type){
			if (type==TYPE_A) {
				pbar_a.setVisibility(View.GONE);
				img_error_a.setVisibility(View.GONE);
				img_play_a.setBackgroundResource(R.drawable.ic_play_left_2);
			}else if (type==TYPE_B) {
				pbar_b.setVisibility(View.GONE);
				img_error_b.setVisibility(View.GONE);
				img_play_b.setBackgroundResource(R.drawable.ic_play_right_2);
			}
		
		}
		/**
		 * For TYPE_B each widget is set in both branches. For TYPE_A the progress bar is set
		 * either way, while the animation and error icon are only switched on, for statuses 4 and
		 * 2.
		 */
		void initStatus(int type,int status){
			/**
			 * 1:发送中 2:失败 4:播放中
			 */
			if (type==TYPE_B) {
				if (status==1) {//发送中
					pbar_b.setVisibility(View.VISIBLE);
				}else {
					pbar_b.setVisibility(View.GONE);
				}
				if (status==4) {//播放中
					img_play_b.setVisibility(View.VISIBLE);
					voiceMessageHandler.playAnimation(img_play_b, R.anim.anim_chat_play_right);
				}else {
					voiceMessageHandler.stopAnimation(img_play_b);
				}
				// The B error icon is shown only for status 2.
				if (status!=2) {
					img_error_b.setVisibility(View.GONE);
				}else {
					img_error_b.setVisibility(View.VISIBLE);
				}
			}else if (type==TYPE_A) {
				if (status==1) {//发送中
					pbar_a.setVisibility(View.VISIBLE);
				}else {
					pbar_a.setVisibility(View.GONE);
				}
				if (status==4) {//播放中
					img_play_a.setVisibility(View.VISIBLE);
					voiceMessageHandler.playAnimation(img_play_a, R.anim.anim_chat_play_left);
				}
				if (status==2) {
					img_error_a.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	/**
	 * Fills the view with one tab per whole second plus five, e.g. 3000 ms gives 8 tabs.
	 */
	protected void setTextViewWidth(TextView tv,int duration){
		StringBuilder builder=new StringBuilder();
		int len=duration/1000;
		len+=5;
		for (int i = 0; i <len; i++) {
			builder.append("\t");
		}
		tv.setText(builder);
	}
	@Override
	public void onClick(View v) {
	}

	protected void bindDataGuest(Msg msg,ViewHolder holder,int pos){
	}

	public void showAnimation(final ViewHolder holder,boolean isStart,int ishost){
	}
	public void setOnChatAdapterListener(ChatAapterListener _listener){
		mChatAapterListener=_listener;
	}
	/**
	 * Receives clicks on voice bubbles and on the reconnect tip, together with the row position.
	 */
	public interface ChatAapterListener{
		void onAdapterControlClick(View v, int position);
	}
	/**
	 * Returns the tip text for an action code, checking the branches in order; codes not listed
	 * give "", which hides the tip row.
	 */
	protected String getActionStringByCode(int action){
		if (action==ChatMessageHandler.ACTION_LISTENTING_MESSAGE) {
			return "对方正在听你的录音";
		}else if (action==ChatMessageHandler.ACTION_LISTENTING_RECORDING) {
			return "对方正在录语音消息";
		}else if (action==ChatMessageHandler.ACTION_DISCONNECTION_OTHER) {
			return "对方连接已中断";
		}else if (action==ChatMessageHandler.ACTION_RE_RECORDING) {
			return "对方准备重录语音消息";
		}else if (action==ChatMessageHandler.ACTION_RECORDING) {
			return "对方录音中...";
		}else if (action==ChatMessageHandler.ACTION_THINKING) {
			return "对方假装在思考...";
		}else if (action==ChatMessageHandler.ACTION_TYPE_TEXT) {
			return "对方正在打字...";
		}else if(action==ChatMessageHandler.ACTION_DISCONNECTION_MINE){
			return "对练云服务连接中断，点击重新连接";
		}else if(action==ChatMessageHandler.ACTION_JIESHUDUILIAN_NORMAL){
			return "对方结束此次英语对练";
		}else if(action==ChatMessageHandler.ACTION_JIESHUDUILIAN_NORMAL){
			return "此次英语对练结束";
		}else if(action==ChatMessageHandler.ACTION_TIME_END){
			return "此次英语对练时间已到";
		}else if(action==ChatMessageHandler.ACTION_RECONNECTION){
			return "已连接对练云服务，继续练习吧";
		}
		
		return "";
	}
}
