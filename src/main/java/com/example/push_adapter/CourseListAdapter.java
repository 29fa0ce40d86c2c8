/*
 * List adapter over JSON course objects that recycles item_course rows and fills in title and
 * tips; HotPostAdapter and SenselistAdapter reuse its list and inflater fields.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvafen.main.R;

import java.util.List;

/**
 * 课程列表: 每行显示课程的"title"和"tips"
 */
public class CourseListAdapter extends BaseAdapter {
	/**
	 * Kept by reference, so changes to the list show after notifyDataSetChanged.
	 */
	List<JsonObject> courses;
	LayoutInflater inflater;

	public CourseListAdapter(List<JsonObject> courses, Context context) {
		this.courses = courses;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.item_course, null);
		// title is required; tips falls back to empty text, so a recycled row never keeps an old
		// value.
		JsonObject course = courses.get(position);
		((TextView) view.findViewById(R.id.tv_title)).setText(course.get("title").getAsString());
		((TextView) view.findViewById(R.id.tv_tips)).setText(course.has("tips") ? course.get("tips").getAsString() : "");
		return view;
	}
}
