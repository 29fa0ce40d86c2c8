/*
 * Lists Posts in a feed whose rows show the author's round avatar and name, an optional title,
 * HTML body text, an optional picture, an optional voice clip, a label from the name field with a
 * rotating icon, and counts of awesomes and comments. getView recycles rows through Holder and
 * bindData fills them. Voice playback state lives in selected and status: a tap on a clip sets
 * both and asks VoiceMessageHandler to load it, the handler reports changes through
 * voiceMessageListener, and each change calls notifyDataSetChanged so bindData redraws the
 * affected row. The adapter's own onClick opens a profile for avatar taps and a full-screen viewer
 * for picture taps.
 */
package com.example.push_adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mmode.Posts;
import com.example.myclass.TouchImageView;
import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessageHandler.VoiceMessageListener;
import com.example.myclass.VoiceMessagStatus;
import com.google.gson.JsonArray;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.main.utils.ImageDownloadTask;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;

public class PostsAdapter extends BaseAdapter implements OnClickListener{
	List<Posts> mList;
	LayoutInflater inflater;
	Context context;
	int screenwidth = 0;

	/**
	 * Position of the row whose voice clip is active, or -1 for none; positions start at 0, so -1
	 * never matches a row.
	 */
	private int selected = -1;
	/**
	 * Last VoiceMessagStatus reported for the selected row; bindData reads it only for the row
	 * whose position equals selected.
	 */
	private int status = -1;
	VoiceMessageHandler voiceMessageHandler;
	QuestionCallBack callBack;

	int pixs = 0;
	ImageLoader imageLoader;
	AnimateFirstDisplayListener animateFirstDisplayListener;
	Dialog dialog_poster;
	DisplayImageOptions options_round;
	int quanzi_icons[] = new int[4];
	int quanzi_colors[] = new int[4];
	JsonArray array;
	DisplayImageOptions options_normal;

	public PostsAdapter(Context _context, List<Posts> _ques,
			QuestionCallBack _callBack) {
		context = _context;
		mList = _ques;
		inflater = LayoutInflater.from(_context);
		callBack = _callBack;
		screenwidth = context.getResources().getDisplayMetrics().widthPixels
				- new Utils(context).dip2px(20);
		animateFirstDisplayListener = new AnimateFirstDisplayListener();
		voiceMessageHandler = new VoiceMessageHandler(context,
				voiceMessageListener);

		pixs = new Utils().dip2px(360, _context);
		options_round = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(pixs))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Options for post pictures: a default image while loading, for an empty URI or on
		// failure, cached in memory and on disk, without rounding.
		options_normal = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaultimage)
		.showImageForEmptyUri(R.drawable.defaultimage)
		.showImageOnFail(R.drawable.defaultimage).cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		initialColorandDrawable();
	}
	protected void initialColorandDrawable() {
		quanzi_colors[0]= R.color.quan_hong;
		quanzi_colors[1]= R.color.quan_zi;
		quanzi_colors[2]= R.color.quan_lv;
		quanzi_colors[3]= R.color.chengse;
		quanzi_icons[0] = R.drawable.quan_hong;
		quanzi_icons[1] = R.drawable.quan_zi;
		quanzi_icons[2] = R.drawable.quan_lv;
		quanzi_icons[3] = R.drawable.quanzi;
	}

	/**
	 * Builds the list by serialising the array and parsing it with JsonUtils.string2Posts, passes
	 * a null QuestionCallBack, then keeps the raw array.
	 */
	public PostsAdapter(Context context2, JsonArray array) {
		this(context2, JsonUtils.string2Posts(array.toString()), null);
		this.array = array;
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
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			holder = new Holder();
			view = inflater.inflate(R.layout.item_post, null);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
			holder.tv_extra = (TextView) view.findViewById(R.id.tv_extra);
			holder.img_icon = (ImageView) view.findViewById(R.id.img);
			holder.img_content = (ImageView) view
					.findViewById(R.id.img_content);
			holder.tv_voice = (TextView) view.findViewById(R.id.tv_voice);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.pbar = (ProgressBar) view.findViewById(R.id.pbar);
			holder.img_player = (ImageView) view.findViewById(R.id.img_player);
			holder.tv_quanzi = (TextView) view.findViewById(R.id.tv_quanzi);
			holder.tv_awesomes = (TextView) view.findViewById(R.id.tv_awesome);
			holder.tv_comments = (TextView) view.findViewById(R.id.tv_comments);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		bindData(holder, position);
		return view;
	}
	protected void bindData(Holder holder, final int i) {
		final Posts je = mList.get(i);
		// The post's JSON must hold screen_name, icon_url, name, awesomes and comments, and the
		// extra object must hold voice_duration whenever it holds voice; a missing key makes the
		// getAs call throw.
		String screen_name = je.getJsonObject().get("screen_name").getAsString();
		holder.tv_name.setText(screen_name);
		
		String content = je.getText();
		// An empty string stands for no picture; it stays empty unless the extra object has an
		// image key.
		String image = "";
		if (je.getExtraJsonObject().has("image")) {
			image = je.getExtraJsonObject().get("image").getAsString();
		}
		holder.tv_extra.setText(Utils.getDateTimeFromLong(je.getCreatetime()));
		String icon_url = je.getJsonObject().get("icon_url").getAsString();
		ImageLoader.getInstance().displayImage(icon_url, holder.img_icon,
				options_round);
		// The shared onClick tells avatar from picture by view id; the avatar is tagged with its
		// Posts so the author's profile can be opened.
		holder.img_icon.setOnClickListener(this);
		holder.img_icon.setTag(je);
		holder.tv_content.setMaxLines(5);
		holder.tv_content.setVisibility(View.VISIBLE);
		if (je.getTitle().equals("")) {
			holder.tv_title.setVisibility(View.GONE);
		} else {
			holder.tv_title.setVisibility(View.VISIBLE);
			holder.tv_title.setText(je.getTitle());
		}

		// The body is parsed as HTML, so markup renders as styled text; an empty body hides the
		// view, and a non-empty one ends up capped at four lines.
		if (content.length() > 0) {
			holder.tv_content.setVisibility(View.VISIBLE);
			holder.tv_content.setMaxLines(4);
			Spanned spannedstring = Html.fromHtml(content);
			holder.tv_content.setText(spannedstring);
		} else {
			holder.tv_content.setVisibility(View.GONE);
		}

		if (!image.equals("")) {
			// Params are reset to wrap_content below the text before loading, because a recycled
			// view may still hold the fixed size AnimateFirstDisplayListener set for an earlier
			// picture.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.BELOW, R.id.tv_content);
			params.topMargin = new Utils().dip2px(4, context);
			params.leftMargin = new Utils().dip2px(4, context);
			holder.img_content.setLayoutParams(params);
			holder.img_content.setVisibility(View.VISIBLE);
			holder.img_content.setTag(image);
			holder.img_content.setOnClickListener(this);
			ImageLoader.getInstance().displayImage(image, holder.img_content,
					options_normal, new AnimateFirstDisplayListener());
		} else {
			holder.img_content.setVisibility(View.GONE);
		}

		// The selected row shows the spinner while loading, the animated player while playing and
		// a still player once complete; every other row gets its animation stopped, since a
		// recycled view may have been the one animating.
		if (selected == i) {
			if (status == VoiceMessagStatus.LOADING) {
				holder.pbar.setVisibility(View.VISIBLE);
				holder.img_player.setVisibility(View.GONE);
			}
			if (status == VoiceMessagStatus.PLAYING) {
				holder.pbar.setVisibility(View.GONE);
				holder.img_player.setVisibility(View.VISIBLE);
				voiceMessageHandler.playAnimation(holder.img_player);
			}

			if (status == VoiceMessagStatus.PLAYING_COMPLETED) {
				holder.pbar.setVisibility(View.GONE);
				holder.img_player.setVisibility(View.VISIBLE);
				voiceMessageHandler.stopAnimation();
			}

		} else {
			holder.pbar.setVisibility(View.GONE);
			holder.img_player.setVisibility(View.VISIBLE);
			voiceMessageHandler.stopAnimation(holder.img_player);
		}
		// This block runs after the playback block so that a post without a clip hides the player
		// and spinner whatever state was set above.
		if (je.getExtraJsonObject().has("voice")) {
			holder.tv_voice.setVisibility(View.VISIBLE);
			holder.img_player.setVisibility(View.VISIBLE);
			// Duration arrives in milliseconds and is cut to whole seconds: 2500 gives 2 and shows
			// 2', while anything under 1000 gives 0, which is shown as 1'.
			int length = je.getExtraJsonObject().get("voice_duration").getAsInt() / 1000;
			voiceMessageHandler.setVoiceTextLength(holder.tv_voice, length,
					15);
			// The clip URL rides on the view tag so the click handler can read it from the tapped
			// view.
			holder.tv_voice.setTag(je.getExtraJsonObject().get("voice").getAsString());
			holder.tv_voice
					.setText(length == 0 ? "1'" : (new StringBuilder(
							String.valueOf(length)).append("'").toString()));

			holder.tv_voice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Marks this row as loading and redraws at once so the spinner appears before
					// the handler reports back; the listener is rebuilt on each bind, so i is
					// always the row's current position.
					selected = i;
					status = VoiceMessagStatus.LOADING;
					voiceMessageHandler.loadingVoice(view.getTag().toString(),
							i);
					notifyDataSetChanged();
				}
			});

		} else {
			holder.tv_voice.setVisibility(View.GONE);
			holder.img_player.setVisibility(View.GONE);
			holder.pbar.setVisibility(View.GONE);
		}
		
		holder.tv_quanzi.setText(je.getJsonObject().get("name").getAsString());
		// Icons rotate by position: row 6 takes index 6 % 4 = 2.
		int quan_icon = quanzi_icons[i%4];
		holder.tv_quanzi.setCompoundDrawablesWithIntrinsicBounds(quan_icon, 0, 0, 0);
		holder.tv_awesomes.setText(new StringBuilder(context.getString(R.string.youyong))
		.append(" ").append(je.getJsonObject().get("awesomes").getAsInt()).toString());
		
		holder.tv_comments.setText(new StringBuilder(context.getString(R.string.huifu))
		.append(" ").append(je.getJsonObject().get("comments").getAsInt()).toString());
	}

	private class Holder {
		TextView tv_title, tv_content, tv_extra,tv_quanzi,tv_awesomes,tv_comments;
		ImageView img_content, img_icon, img_player;
		TextView tv_voice, tv_name;
		ProgressBar pbar;
	}
	/**
	 * Stores the position and status reported by VoiceMessageHandler and redraws all rows, so
	 * bindData applies the new state to that position.
	 */
	VoiceMessageListener voiceMessageListener = new VoiceMessageListener() {

		@Override
		public void voiceMessageStatusChange(int p, int _status) {
			selected = p;
			status = _status;
			notifyDataSetChanged();
			InfoPrinter.printLog("status changed:" + status);
		}
	};

	public interface QuestionCallBack {

		void shareQuestion(View view);

		void addAnswer(View view);

		void getAnswers(View view);
	}

	/**
	 * Once a bitmap loads, sizes the picture view in raw pixels so a large picture is scaled down
	 * within the bounds; nothing changes if the load gave no bitmap.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {

				int width = loadedImage.getWidth();
				int height = loadedImage.getHeight();
				// Examples: 480x320 has ratio 1.5, so width becomes 240 and height 160, already
				// under 320; 200x600 keeps width 200, then height drops to 320 and width to
				// (int)(320 x 0.333) = 106.
				float ratio = (float) width / height;
				// fit the image into at most 240x320, keeping its aspect ratio
				if (width > 240) {
					width = 240;
					height = (int) (240 / ratio);
				}
				if (height > 320) {
					height = 320;
					width = (int) (320 * ratio);
				}

				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams params = null;
				// These params replace those set in bindData, so they repeat its BELOW rule and
				// margins.
				params = new RelativeLayout.LayoutParams(width, height);
				params.addRule(RelativeLayout.BELOW, R.id.tv_content);
				params.topMargin = new Utils().dip2px(4, context);
				params.leftMargin = new Utils().dip2px(4, context);
				imageView.setLayoutParams(params);
				
				
			}
		}
	}
	@Override
	public void onClick(View view) {
		// Avatar views carry a Posts tag and picture views a URL string; clicks from any other id
		// are ignored.
		if(view.getId()==R.id.img){
			Posts posts = (Posts) view.getTag();
		toUserProfile(posts.getJsonObject().get("mid").getAsString(),posts.getJsonObject().get("screen_name").getAsString());
		}else if(view.getId()==R.id.img_content){
			String imageurl = view.getTag().toString();
			showBigPoster(imageurl);
		}
	}
	protected void showBigPoster(String smallImagePath) {
		// complete receives a path that is opened as a local file; it returns early on an empty
		// path or when the hosting Activity is finishing, which also requires context to be an
		// Activity.
		new ImageDownloadTask().execute(new ImageDownloadTask.onPostExcuteCallback() {
			@Override
			public void complete(String imageurl) {
				if(imageurl.equals("")||((Activity)context).isFinishing()){
					return;
				}
				// Each call builds a new full-screen dialog into dialog_poster; tapping the image
				// dismisses it.
				dialog_poster = new Dialog(context,R.style.style_black_dialog);
				View view = LayoutInflater.from(context).inflate(R.layout.dialog_showbigimage, null);
				dialog_poster.setContentView(view);
				WindowManager.LayoutParams params =dialog_poster.getWindow().getAttributes();
				params.width = LayoutParams.FILL_PARENT;
				params.height = LayoutParams.FILL_PARENT;
				TouchImageView  img_big = (TouchImageView) view.findViewById(R.id.img_showbigimage);
				img_big.setImageURI(Uri.fromFile(new File(imageurl)));
				img_big.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog_poster.dismiss();
					}
				});
				dialog_poster.getWindow().setAttributes(params);
				dialog_poster.show();
			}
		}, smallImagePath);
		
	}
	protected void toUserProfile(String mid, String screen_name) {
		// Opens ChildFragmentActivity with the user's mid and screen_name, and
		// ShowProfileFragment's class name under classname.
		Intent bundle = new Intent(context,ChildFragmentActivity.class);
		bundle.putExtra("mid", mid);
		bundle.putExtra("classname", ShowProfileFragment.class.getName());
		bundle.putExtra("screen_name", screen_name);
		context.startActivity(bundle);
	}
	public void stopPlay() {
		// Clearing selected before the redraw stops every row's animation, then the handler stops
		// playback; status keeps its old value, but no row matches -1.
		selected = -1;
		notifyDataSetChanged();
		voiceMessageHandler.stopPlay();
	}
}
