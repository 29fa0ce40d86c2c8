/*
 * Decides who handles each touch gesture. On down it asks the parent not to intercept. On move it
 * hands vertical drags back to the parent. On up with no drag it fires the single-touch listener.
 * Every event still goes through ViewPager's own dispatch afterwards.
 */
package com.example.myclass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 嵌在列表头部的ViewPager: 横向拖动时不让父控件拦截, 点击(没有拖动)时回调onSingleTouch
 */
public class ChildViewPager extends ViewPager {

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	OnSingleTouchListener onSingleTouchListener;
	float downX, downY;
	boolean moved;
	int touchSlop;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		onSingleTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Distances from the last down point; on ACTION_DOWN they are measured from the previous
		// gesture and go unused.
		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			// Claims the gesture first, so a parent list cannot take horizontal swipes before the
			// slop is passed.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once past the slop, moved stays true until the next down, so a drag that returns to
			// its start still does not count as a tap.
			if (dx > touchSlop || dy > touchSlop)
				moved = true;
			// 竖向拖动交给父控件(列表)滚动
			if (moved && dy > dx)
				getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && onSingleTouchListener != null)
				onSingleTouchListener.onSingleTouch();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
