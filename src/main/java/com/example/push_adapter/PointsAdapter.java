/*
 * Shows one row per point record from a list of JsonObjects: a rank label, the record's name, its
 * formatted creation time, and the absolute amount with an icon chosen by the amount's sign.
 * getView recycles rows through PointViewHolder and bindData fills them.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.main.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PointsAdapter extends BaseAdapter {

	List<JsonObject> objects = new ArrayList<JsonObject>();
	Context context;
	LayoutInflater layoutInflater;
	public PointsAdapter(List<JsonObject> _objects,Context _context) {
		context = _context;
		objects = _objects;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return objects.size();
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		PointViewHolder pvh = null;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.item_point, null);
			pvh = new PointViewHolder();
			pvh.tv_name = (TextView) view.findViewById(R.id.tv_name);;
			pvh.tv_content = (TextView) view.findViewById(R.id.tv_content);
			pvh.tv_point = (TextView) view.findViewById(R.id.tv_point);
			pvh.img_zhuan = (ImageView) view.findViewById(R.id.img_zhuan);
			pvh.tv_date = (TextView) view.findViewById(R.id.tv_date);
			view.setTag(pvh);
		} else {
			pvh = (PointViewHolder) view.getTag();
		}
		bindData(pos, pvh);
		return view;
	}

	protected void bindData(int pos, PointViewHolder pvh) {
		// Each object must hold name, createtime as a long, and point as an int, or the Gson getAs
		// calls throw.
		JsonObject entity = objects.get(pos);
		pvh.tv_content.setText(entity.get("name").getAsString());
		pvh.tv_date.setText(Utils.getDateTimeFromLong(entity.get("createtime").getAsLong()));
		// Labels count from 1: position 0 shows NO.1, position 9 shows NO.10.
		pvh.tv_name.setText("NO."+(pos+1));
		int point = entity.get("point").getAsInt();
		// Only a positive amount gets the zhuan drawable; zero and negative amounts get hua, so
		// the sign is carried by the icon alone.
		if(point>0){
			pvh.img_zhuan.setImageResource(R.drawable.zhuan);
		}else{
			pvh.img_zhuan.setImageResource(R.drawable.hua);
		}
		// The text drops the sign and appends a fixed suffix, so -5 and 5 both show 5 followed by
		// it.
		pvh.tv_point.setText(new StringBuilder(String.valueOf(Math.abs(point))).append("币").toString());
	}

	class PointViewHolder {
		TextView tv_name, tv_content, tv_point,tv_date;
		ImageView img_zhuan;
	}

}
