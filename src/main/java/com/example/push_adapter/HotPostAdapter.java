/*
 * Relies on the parent's recycling and binding of item_course, then hides tips on every bind; the
 * parent still reads tips, so posts may omit it.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.telvafen.main.R;

import java.util.List;

/**
 * 圈子详情里的热门帖子, 每行显示帖子的"title"
 */
public class HotPostAdapter extends CourseListAdapter {

	public HotPostAdapter(List<JsonObject> posts, Context context) {
		super(posts, context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = super.getView(position, view, parent);
		// Hidden on every call, recycled rows included, since nothing here makes it visible again.
		view.findViewById(R.id.tv_tips).setVisibility(View.GONE);
		return view;
	}
}
