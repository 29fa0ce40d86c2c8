/*
 * Lists voice samples from a Gson JsonArray in item_sample_voice rows showing the sample's name,
 * its length and a fixed "5" in tv_zan. The sample's "path" is stored as the tag of tv_voice, and
 * that view's clicks go to this adapter's onClick, whose body is empty.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.R;

public class SampleVoiceAdapter extends BaseAdapter implements View.OnClickListener
{
	Context context;
	JsonArray array;
	LayoutInflater inflater;
	public SampleVoiceAdapter(Context _context,JsonArray _array)
	{
		this.context=_context;
		this.array=_array;
		inflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		// A null array gives zero rows, so getItem and getView are not asked for any position.
		return array==null?0:array.size();
	}

	@Override
	public Object getItem(int i)
	{
		return array.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if(view==null)
		{
			holder=new ViewHolder();
			view=inflater.inflate(R.layout.item_sample_voice, null);
			holder.tv_name=(TextView)view.findViewById(R.id.tv_name);
			holder.tv_voice=(TextView)view.findViewById(R.id.tv_voice);
			holder.tv_zan=(TextView)view.findViewById(R.id.tv_zan);
			view.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)view.getTag();
		}
		bindData(holder,position);
		return view;
	}
	
	void bindData(ViewHolder holder,int position)
	{
		JsonObject json=array.get(position).getAsJsonObject();
		// Integer division by 1000 drops the remainder: a "len" of 65400 becomes 65 and shows as
		// "65'".
		int len=json.get("len").getAsInt()/1000;
		holder.tv_name.setText(json.get("name").getAsString());
		holder.tv_voice.setText(new StringBuilder().append(len).append("'").toString());
		// Kept on the view so the click handler can read the path from the clicked view.
		holder.tv_voice.setTag(json.get("path").getAsString());
		holder.tv_zan.setText("5");
		
		holder.tv_voice.setOnClickListener(this);
	}
	
	private class ViewHolder
	{
		TextView tv_name,tv_voice,tv_zan;
	}

	@Override
	public void onClick(View v)
	{
		
	}
}
