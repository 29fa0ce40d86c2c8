/*
 * Replaces the course row with item_sense, whose root must itself be a TextView, and colours each
 * cell by its position.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvafen.main.R;

import java.util.List;

/**
 * 场景网格: 每格显示场景的"title", 背景颜色按位置轮换
 */
public class SenselistAdapter extends CourseListAdapter {
	/**
	 * Five colours, matched by the % 5 below; adding a colour means changing that divisor too.
	 */
	int[] colors = { R.color.headline_1, R.color.headline_2, R.color.headline_3, R.color.headline_4,
			R.color.headline_5 };
	Context context;

	public SenselistAdapter(Context context, List<JsonObject> senses) {
		super(senses, context);
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.item_sense, null);
		TextView tv_title = (TextView) view;
		tv_title.setText(courses.get(position).get("title").getAsString());
		// For example, position 7 uses colors[2], the third headline colour.
		tv_title.setBackgroundColor(context.getResources().getColor(colors[position % 5]));
		return view;
	}
}
