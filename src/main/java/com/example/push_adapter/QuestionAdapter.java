/*
 * Binds question data to rows for a list view. getView recycles row views through a Holder and
 * fills them from the question list given to the list constructor. The add icon's click reaches
 * the adapter's onClick, which passes it to the QuestionCallBack. Poster images load through the
 * shared ImageLoader. A listener then resizes each loaded image against the precomputed screen
 * width and fades it in only the first time its URI is shown.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mmode.Question;
import com.google.gson.JsonArray;
import com.telvafen.main.R;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class QuestionAdapter extends BaseAdapter implements View.OnClickListener{

	
	public interface QuestionCallBack{
		void addAnswer(View v);
		void shareQuestion(View v);
		void getAnswers(View v);
	}
	/**
	 * The list constructor sets every field used by bindData and the image listener; the JsonArray
	 * constructor leaves callBack, screenwidth and animateFirstDisplayListener unset.
	 */
	Context context;
	/**
	 * Holds the caller's list reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	List<Question> questions;
	JsonArray array;
	LayoutInflater inflater;
	QuestionCallBack callBack;
	
	ImageLoader imageLoader;
    DisplayImageOptions options;

    AnimateFirstDisplayListener animateFirstDisplayListener;
	public QuestionAdapter(Context _c,List<Question> _ques,QuestionCallBack _callBack){
		this.context = _c;
		this.questions = _ques;
		this.inflater = LayoutInflater.from(_c);
		this.callBack = _callBack;
		initImageLoader();
		// Usable width in pixels: the screen width minus 20dp converted to pixels; the image
		// listener uses it as the full-width bound.
		screenwidth = context.getResources().getDisplayMetrics().widthPixels-new Utils(_c).dip2px(20);
		animateFirstDisplayListener = new AnimateFirstDisplayListener();
		
	}

	public QuestionAdapter(Context _c,JsonArray _array){
		this.context = _c;
		this.array = _array;
		this.inflater = LayoutInflater.from(_c);
		initImageLoader();
	
	}
    void initImageLoader(){
    	
    	// ImageLoader is a process-wide singleton, so its memory and disc caches are shared with
    	// other users of it.
    	imageLoader = ImageLoader.getInstance();
    	options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaulticon)
		.showImageForEmptyUri(R.drawable.defaulticon)
		.showImageOnFail(R.drawable.defaulticon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
	@Override
	public int getCount() {
		// A non-null array takes precedence; otherwise the question list must be non-null or this
		// throws.
		return array == null ? questions.size() : array.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Field initializers run before the constructor body, so this 0 is overwritten by the list
	 * constructor but stays 0 after the JsonArray constructor.
	 */
	int screenwidth = 0;
	private class Holder{
		
		View layout_holder;
		
		TextView tv_title;
		TextView tv_topline;
		TextView tv_content;
		TextView tv_date;
		
		ImageView img_add;
		ImageView img_share;
		ImageView img_poster;
		ImageView img_get;
		
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder mHolder = null;
		// Views are only inflated and looked up when the list has no view to recycle; recycled
		// views reuse the Holder stored in their tag.
		if (convertView==null) {
			mHolder = new Holder();
			convertView = inflater.inflate(R.layout.item_question, null);
			mHolder.layout_holder = convertView.findViewById(R.id.layout_holder);
			mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			mHolder.tv_topline = (TextView) convertView.findViewById(R.id.tv_topline);
			mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content_tpc);
			mHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			mHolder.img_poster = (ImageView) convertView.findViewById(R.id.img_poster);
			mHolder.img_add = (ImageView) convertView.findViewById(R.id.img_add);
			// One listener serves every row; the row position goes in the view's tag during
			// binding so the callback can tell rows apart.
			mHolder.img_add.setOnClickListener(this);
			convertView.setTag(mHolder);
		}else {
			mHolder = (Holder) convertView.getTag();
		}
		
		if (array==null) {
			bindData(mHolder, position);
		}else {
			bindDataByJsonArray(mHolder, position);
		}
		
		return convertView;
	}
	
	void bindDataByJsonArray(Holder theHolder,int position){
		
	}
	void bindData(Holder theHolder,int position){
		Question question = questions.get(position);
		theHolder.tv_title.setText(question.getTitle());
		String content = question.getDescr();
		// Visibility is set in both branches because recycled rows may carry the state left by a
		// previous question.
		if (content.equals("")) {
			theHolder.tv_content.setVisibility(View.GONE);
		}else {
			theHolder.tv_content.setVisibility(View.VISIBLE);
			// Only the first 200 characters are passed to Html.fromHtml; a 350-character
			// description shows characters 0 to 199.
			if (content.length()>200) {
				theHolder.tv_content.setText(Html.fromHtml(content.substring(0, 200)));
			}else {
				theHolder.tv_content.setText(Html.fromHtml(content));
			}
		}
		
		if (!(question.getSmallimage().equals(""))) {
			theHolder.img_poster.setVisibility(View.VISIBLE);
			imageLoader.displayImage(question.getSmallimage(), theHolder.img_poster,options,animateFirstDisplayListener);
		}else {
			theHolder.img_poster.setVisibility(View.GONE);
		}
		
		// The date view is hidden for every question row.
		theHolder.tv_date.setVisibility(View.GONE);
		theHolder.img_add.setTag(position);
		
	}
	
	
	@Override
	public void onClick(View v) {
		int ids = v.getId();
		switch (ids) {
		case R.id.img_add:
			callBack.addAnswer(v);
			break;
		default:
			break;
		}
		
	}
	
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized because loading callbacks may run off the main thread; it only grows, one
		 * entry per distinct URI shown.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				int ww = loadedImage.getWidth();
				int hh = loadedImage.getHeight();
				// Example with screenwidth 700: a 1400x700 image has ratio 2.0 and becomes
				// 700x350; a 200x100 image becomes 350x175; a 500-wide image keeps its own size.
				float ww_hh = (float) ww/hh;
				// keep the image between half and full screen width, preserving its aspect ratio
				if (ww>screenwidth) {
					ww=screenwidth;
					hh=(int) (screenwidth/ww_hh);
				}else if (ww<screenwidth/2) {
					ww=screenwidth/2;
					hh=(int) (screenwidth/(2*ww_hh));
				}
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ww, hh);
				imageView.setLayoutParams(para);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
}
