/*
 * Returns POSITION_NONE for every page, so ViewPager removes and re-adds each page view whenever
 * notifyDataSetChanged is called.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 发现页顶部的横幅, 每页的tag是对应的Posts; 列表重建后notifyDataSetChanged会重新生成所有页
 */
public class FaxianViewPagerAdapter extends ViewPagerAdapter {

	public FaxianViewPagerAdapter(List<View> views, Context context) {
		super(views);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
