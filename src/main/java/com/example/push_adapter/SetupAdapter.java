/*
 * Builds a fixed settings menu from the strs array, using two row layouts. An entry beginning with
 * "-" is a section header of view type 0, drawn with item_header_setup and shown without its dash.
 * Every other entry is type 1, drawn with item_setup, with a round icon background chosen by
 * position and a right-side arrow. getViewTypeCount tells the list there are two types, so a
 * recycled row is only reused for an entry of the same layout.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvafen.main.R;

public class SetupAdapter extends BaseAdapter
{
	/**
	 * Headers and items share one index space, so the positions used below count headers too.
	 */
	public String[] strs={"-账号&学习","个人账号","更换主题","语音朗读设置",
	"-关于&隐私","关于我们","当前版本","隐私条款","清理缓存",
	"-建议&分享","您的建议","点评口语圈","分享给好友"};
	int[] rounds={R.drawable.shape_round_1,R.drawable.shape_round_2,R.drawable.shape_round_3,R.drawable.shape_round_4,R.drawable.shape_round_5};
	Context context;
	LayoutInflater inflater;
	public SetupAdapter(Context context)
	{
		this.context=context;
		inflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return strs.length;
	}

	@Override
	public Object getItem(int i)
	{
		return strs[i];
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 0 for header entries, type 1 for the rest; getView relies on this to pick the
		// layout and the fields to bind.
		return strs[position].startsWith("-")?0:1;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of distinct values getItemViewType returns, or recycled rows could
		// be bound with the wrong Holder.
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Holder holder;
		int type=getItemViewType(position);
		if(view==null)
		{
			holder=new Holder();
			if(type==0)
			{
				view=inflater.inflate(R.layout.item_header_setup, null);
				holder.tv_item=(TextView)view.findViewById(R.id.tv_item_setup);
			}
			else
			{
				view=inflater.inflate(R.layout.item_setup, null);
				holder.tv_item=(TextView)view.findViewById(R.id.tv_item_setup);
				holder.tbtn_right=(ToggleButton)view.findViewById(R.id.tbtn_right);
				holder.tv_jiantou=(TextView)view.findViewById(R.id.tv_jiantou_right);
				holder.tv_icon=(TextView)view.findViewById(R.id.tv_icon);
			}
			view.setTag(holder);
		}
		else
		{
			holder=(Holder)view.getTag();
		}
		bindData(holder,position,type);
		return view;
	}
	
	void bindData(Holder holder,int position,int type)
	{
		if(type==0)
		{
			// substring(1) drops the leading "-", e.g. "-关于&隐私" shows as "关于&隐私".
			holder.tv_item.setText(strs[position].substring(1));
		}
		else
		{
			holder.tv_item.setText(strs[position]);
			// Cycles through the five round shapes: position 6 uses rounds[1], position 11 uses
			// rounds[1] as well.
			holder.tv_icon.setBackgroundResource(rounds[position%5]);
			// List positions start at 0, so the else branch is the one taken; both views'
			// visibility is set on every bind because rows are recycled.
			if(position==-1)
			{
				holder.tbtn_right.setVisibility(View.VISIBLE);
				holder.tv_jiantou.setVisibility(View.GONE);
			}
			else
			{
				holder.tv_jiantou.setVisibility(View.VISIBLE);
				holder.tbtn_right.setVisibility(View.GONE);
			}
		}
	}
	
	private class Holder
	{
		TextView tv_item,tv_jiantou,tv_icon;
		ToggleButton tbtn_right;
	}
}
