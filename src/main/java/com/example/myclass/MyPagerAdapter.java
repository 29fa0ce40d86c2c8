/*
 * PagerAdapter base whose page width defaults to the full pager width; MyViewPager reads it to
 * size the side padding.
 */
package com.example.myclass;

import android.support.v4.view.PagerAdapter;

/**
 * 可设置页面宽度比例的PagerAdapter, 比例由MyViewPager使用
 */
public abstract class MyPagerAdapter extends PagerAdapter {

	/** 页面宽度占ViewPager宽度的比例 */
	public float getPageWidth(int position) {
		// Return less than 1, for example 0.8, to let neighbouring pages show at the sides.
		return 1f;
	}
}
