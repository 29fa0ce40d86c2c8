package com.solbefen.anim;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 展开/收起View的高度动画, duration为0时按每毫秒1dp计算
 */
public class ExpandCollapseAnimation {

	public static void expand(final View v, int duration, Context context) {
		int width = ((View) v.getParent()).getWidth();
		v.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		animate(v, new Animation() {
			@Override
			protected void applyTransformation(float t, Transformation trans) {
				v.getLayoutParams().height = t == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * t);
				v.requestLayout();
			}
		}, targetHeight, duration, context);
	}

	public static void collapse(final View v, int duration, Context context) {
		final int initialHeight = v.getMeasuredHeight();
		animate(v, new Animation() {
			@Override
			protected void applyTransformation(float t, Transformation trans) {
				if (t == 1) {
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * t);
				}
				v.requestLayout();
			}
		}, initialHeight, duration, context);
	}

	static void animate(View v, Animation a, int height, int duration, Context context) {
		if (duration <= 0)
			duration = (int) (height / context.getResources().getDisplayMetrics().density);
		a.setDuration(duration);
		v.startAnimation(a);
	}
}
