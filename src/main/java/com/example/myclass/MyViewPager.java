/*
 * Once enableCenterLockOfChilds is called and the adapter is a MyPagerAdapter, each measure pass
 * recomputes the side padding and a negative page margin from the current page's width fraction.
 */
package com.example.myclass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 按MyPagerAdapter.getPageWidth缩窄页面的ViewPager: 当前页居中, 两侧露出相邻页
 */
public class MyViewPager extends ViewPager {
	boolean centerLock = false;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableCenterLockOfChilds() {
		centerLock = true;
		setClipToPadding(false);
		// Keeps two pages on each side attached, so the neighbours visible in the padding are
		// drawn.
		setOffscreenPageLimit(2);
		requestLayout();
	}

	public void setCurrentItemInCenter(int item) {
		setCurrentItem(item, false);
	}

	/**
	 * 左右留出相同的padding P使页面居中; 页间距为-1.5P, 即相邻页相隔P/2, 各露出P/2在padding里
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (centerLock && getAdapter() instanceof MyPagerAdapter) {
			float pageWidth = ((MyPagerAdapter) getAdapter()).getPageWidth(getCurrentItem());
			// Example: width 1000 and page width 0.8 give padding 100 and page margin -150.
			int padding = (int) (MeasureSpec.getSize(widthMeasureSpec) * (1 - pageWidth) / 2);
			// Resets only when the padding changes, so setPadding during measure does not keep
			// requesting layouts.
			if (padding != getPaddingLeft()) {
				setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
				setPageMargin(-padding * 3 / 2);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
