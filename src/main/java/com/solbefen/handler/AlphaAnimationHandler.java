/*
 * Fades in up to eight views one after another. A background thread posts message codes 0 through
 * 7 at 200 ms intervals to a Handler, which starts a 200 ms fade on the view at that list index
 * and makes it visible. The shared counter what stops the loop once it reaches 8.
 */
package com.solbefen.handler;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.main.utils.InfoPrinter;

import java.util.List;

public class AlphaAnimationHandler {
	private List<View> mViews;

	private int what;
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that builds this
	 * object; that must be the UI thread, since handleMessage touches views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InfoPrinter.printLog(msg.what + "\n");
			if (msg.what<8) {
				View view = mViews.get(msg.what);
				view.startAnimation(getAnimation());
				view.setVisibility(View.VISIBLE);
			}
		};
	};
	boolean isRun = true;

	public AlphaAnimationHandler(List<View> views) {
		this.mViews = views;
	}

	public void start() {
		shows();
	}

	public Animation getAnimation() {
		Animation mAnimation = new AlphaAnimation(0.1f, 1.0f);
		mAnimation.setDuration(200);
		mAnimation.setFillAfter(false);
		return mAnimation;
	}

	private void shows() {
		new Thread(new Runnable() {
			public void run() {
				while (isRun) {
				try {
					mHandler.sendEmptyMessage(what);
					what++;
					Thread.sleep(200);
					if (what==8) {
						isRun = false;
					}
				} catch (Exception e) {
				}
				}
			}
		}).start();
	}
}
