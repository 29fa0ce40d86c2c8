/*
 * Shows a list of Words. Each row holds the word, its definition and a colored badge with the
 * word's uppercase first letter. Tapping the badge passes the word, which bindData stores in the
 * badge's tag, to the ItemClick given to the constructor. Rows are recycled through a Holder kept
 * in the view tag.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.mmode.Words;
import com.example.push_listener.OnTouchListenerAlpha;
import com.telvafen.main.R;

import java.util.List;

public class WordsAdapter extends BaseAdapter {

	Context context;
	List<Words> list;
	LayoutInflater inflater;
	ItemClick itemClick;

	/**
	 * The badge color comes from the letter's position modulo 5, so A and F share headline_1.
	 */
	int[] colors = new int[] { R.color.headline_1, R.color.headline_2,
			R.color.headline_3, R.color.headline_4, R.color.headline_5 };

	String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public WordsAdapter(Context _context, List<Words> list,
			ItemClick itemListener) {
		this.context = _context;
		inflater = LayoutInflater.from(_context);
		this.list = list;
		this.itemClick = itemListener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled view without a Holder tag is inflated again. The badge listeners are attached
		// only at inflation and stay with the view across rebinds.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.item_word, null);
			holder = new Holder();
			holder.tv_detail = (TextView) convertView
					.findViewById(R.id.tv_detail_word);
			holder.tv_word = (TextView) convertView
					.findViewById(R.id.tv_word_word);
			holder.tv_first = (TextView) convertView
					.findViewById(R.id.tv_first);
			holder.tv_first.setOnClickListener(onclicklistener);
			holder.tv_first.setOnTouchListener(new OnTouchListenerAlpha());
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		bindData(holder, position);
		return convertView;
	}

	void bindData(Holder holder, int position) {
		// Each word must be non-empty, since substring(0, 1) throws on an empty string.
		String letter = list.get(position).getWord().substring(0, 1)
				.toUpperCase();
		holder.tv_word.setText(list.get(position).getWord());
		holder.tv_word.setOnClickListener(onclicklistener);
		holder.tv_detail.setText(list.get(position).getDefinition());
		// words not starting with A-Z fall back to the first color
		int letterIndex = Math.max(abc.indexOf(letter), 0);
		// Example: "grape" gives G at index 6, and 6 % 5 = 1 selects headline_2.
		holder.tv_first.setBackgroundResource(colors[letterIndex % 5]);
		holder.tv_first.setText(letter);
		holder.tv_first.setTag(list.get(position).getWord());
	}
	
	View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// tv_word shares this listener, but only the badge's id triggers wordSpeak.
			if (v.getId() == R.id.tv_first) {
				itemClick.wordSpeak(v.getTag().toString());
			}
		}
	};

	private class Holder {
		TextView tv_word;
		TextView tv_detail;
		TextView tv_first;
		View container;
	}

	public interface ItemClick {
		public void wordSpeak(String word);
	}
}
