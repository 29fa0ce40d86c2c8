/*
 * Wraps an inflated item layout as a full-size child of a LinearLayout and fills in its title, its
 * description and a colored center area chosen by list position. The views are looked up once in
 * setupViews, so setData can be called again to rebind.
 */
package com.example.myclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvafen.main.R;

public class LaucherItemView extends LinearLayout {

	private TextView tv_title, tv_desc, tv_left, tv_right;
	private View view_left, view_right, view_center;
	int[] colors = new int[] { R.color.headline_1, R.color.headline_2,
			R.color.headline_3, R.color.headline_4, R.color.headline_5 };

	public LaucherItemView(Context context) {
		super(context);
		setupViews();
	}

	void setupViews() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.item_laucher, null);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		view_center = view.findViewById(R.id.layout_center);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_desc = (TextView) view.findViewById(R.id.tv_desc);
		view.setLayoutParams(layoutParams);
		addView(view);
	}

	public void setData(String title, String desc, int position) {
		try {
			tv_title.setText(title);
			tv_desc.setText(desc);
			// The position indexes the five-entry color array directly, so positions 0 to 4 get
			// different backgrounds. A larger position throws, and the catch swallows the error
			// after the texts have been set.
			this.view_center.setBackgroundResource(colors[position]);
		} catch (Exception e) {
		}
	}

}
