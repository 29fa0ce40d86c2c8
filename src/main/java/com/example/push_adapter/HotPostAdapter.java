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
 * 圈子详情里的热门帖子, 每行显示帖子的"title"
 */
public class HotPostAdapter extends BaseAdapter {
	List<JsonObject> posts;
	LayoutInflater inflater;

	public HotPostAdapter(List<JsonObject> posts, Context context) {
		this.posts = posts;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_course, null);
			view.findViewById(R.id.tv_tips).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(posts.get(position).get("title").getAsString());
		return view;
	}
}
