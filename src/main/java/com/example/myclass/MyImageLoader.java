/*
 * Shared wrapper around the Universal Image Loader that holds two display presets, rounded and
 * plain, and uses them to show images from URLs in ImageViews. The first getInstance call stores
 * its context and builds the presets. Later calls return the same object and ignore their
 * argument. Both presets cache in memory and on disk, decode as RGB_565 and show a placeholder
 * while loading, for an empty URL and on failure.
 */
package com.example.myclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.telvafen.main.R;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class MyImageLoader {
	private static MyImageLoader instance;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options_round, options_normal;
	private static Context context;

	/**
	 * The context is read only by init during construction, so only the first caller's context is
	 * ever used.
	 */
	public static MyImageLoader getInstance(Context _context) {
		if (instance == null) {
			context = _context;
			instance = new MyImageLoader();
		}
		return instance;
	}

	private MyImageLoader() {
		init();
	}

	protected void init() {
		// The corner radius is 180 × 2 = 360 dp, converted to pixels through Utils.
		options_round = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon_round)
				.showImageForEmptyUri(R.drawable.defaulticon_round)
				.showImageOnFail(R.drawable.defaulticon_round)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(
						new RoundedBitmapDisplayer(new Utils(context)
								.dip2px(180 * 2))) // 设置圆角图片
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// A zero radius gives square corners while using the same displayer type.
		options_normal = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaulticon)
				.showImageForEmptyUri(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(new Utils(context).dip2px(0)))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void loadImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, options_normal);
	}

	public void loadRoundImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, options_round);
	}

	/**
	 * This overload passes the listener instead of options, so the library's default display
	 * options apply rather than either preset.
	 */
	public void loadImage(String url, ImageView imageView,
			ImageLoadingListener imageLoadingListener) {
		imageLoader.displayImage(url, imageView, imageLoadingListener);
	}

}
