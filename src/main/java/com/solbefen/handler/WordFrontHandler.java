/*
 * Drives a dictionary screen inside a given view. Typing text that has no CJK characters shows
 * word suggestions from DictSearchHelper. A search action, the query button or a tapped suggestion
 * runs match, and a successful lookup is stored through WHelper and shown as a history card in a
 * grid. The grid adapter is built in init on the list that getHistory("1") returns; refresh calls
 * getHistory again to toggle the empty tip, resizes the grid from the adapter's count and notifies
 * the adapter. show must be called to attach the adapter to the grid.
 */
package com.solbefen.handler;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Words;
import com.example.sql.DictSearchHelper;
import com.telvafen.main.R;
import com.main.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *  添加匹配单词并显示
 */
public class WordFrontHandler implements View.OnClickListener {
	private View view;
	private Context context;
	GridView mListView;
	List<Words> list = new ArrayList<Words>();
	List<Words> templist = new ArrayList<Words>();
	FrontAdapter adapter;
	WHelper wHelper;
	DictSearchHelper dictHelper;
	EditText et_query;
	ImageButton ibtn_query;
	ListView list_recommend;
	int itemWidth = 0;
	int itemHeight = 0;
	int screenWidth=0;
	int screenHeight=0;
	TextView tv_tips;
	ArrayAdapter<Words> adapterOfRecommend = null;
	ArrayList<Words> mStrings = new ArrayList<Words>();
	public WordFrontHandler(View view, Context _context) {
		this.view = view;
		this.context = _context;
		wHelper=InitHelper.getInstance(_context).getmWHelper();
		dictHelper = new DictSearchHelper(_context);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight=context.getResources().getDisplayMetrics().heightPixels;
		// The column width is one third of the screen width after subtracting dip2px(20).
		itemWidth = (screenWidth- new Utils(context).dip2px(20)) / 3;
		adapterOfRecommend = new ArrayAdapter<Words>(context, R.layout.item_simple_list, mStrings);
		init();
	}

	private void init() {
		et_query = (EditText) view.findViewById(R.id.et_query);
		ibtn_query = (ImageButton) view.findViewById(R.id.ibtn_query);
		ibtn_query.setOnClickListener(this);
		mListView = (GridView) view.findViewById(R.id.listview_front);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		mListView.setColumnWidth(itemWidth);
		int sq_item_width =(screenWidth-25)/4;
		// The height is what remains of the screen after 102px, the status bar and two rows of
		// quarter-width squares. For example, a 1080x1920 screen with a 60px status bar gives
		// sq=(1080-25)/4=263 and a height of 1920-102-60-526=1232.
		itemHeight = screenHeight-102-new Utils(context).getStatusBarHeight()-sq_item_width*2;
		// itemWidth and itemHeight are already set here, which matters because FrontAdapter copies
		// them into its fixed item size.
		adapter = new FrontAdapter(context, wHelper.getHistory("1"));
		
		et_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					match(getString());
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs after the lookup.
				return false;
			}
		});
		et_query.addTextChangedListener(mTextWatcher);
		list_recommend = (ListView) view.findViewById(R.id.listview_recommend);
		list_recommend.setAdapter(adapterOfRecommend);
		list_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Looks up the tapped suggestion's word rather than the typed text.
				match(mStrings.get(arg2).getWord());
			}
		});
	}
	public void show(){
		mListView.setAdapter(adapter);
	}
	public void refresh() {
		if(wHelper.getHistory("1").size()>0){
			tv_tips.setVisibility(View.GONE);
		}else{
			tv_tips.setVisibility(View.VISIBLE);
		}
		// The width is itemWidth times the number of cards; for example, 5 cards of 340px give a
		// 1700px grid. The height is the fixed itemHeight.
		LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(itemWidth*adapter.getCount(),itemHeight);
		mListView.setLayoutParams(layoutParams);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Empty input returns at once. Only when result[1] is non-empty are both entries added to
	 * history with the current time in milliseconds as a string, and the grid refreshed and the
	 * input cleared. The suggestion list is hidden in either case.
	 */
	public void match(String string) {
		if (string.length() == 0) {
			return;
		}
		// The analytics event is sent before the result is known, so lookups that find nothing are
		// still counted.
		MobclickAgent.onEvent(context, "dict_home");
		String[] result = dictHelper.getMatchWord(string);
		if (result[1].length() > 0) {
			wHelper.add(result[0], result[1], 0, System.currentTimeMillis() + "");
			refresh();
			et_query.setText("");
			et_query.clearFocus();
		}
		if (list_recommend.getVisibility() == View.VISIBLE) {
			list_recommend.setVisibility(View.GONE);
		}
	}

	TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// start is where the edit began. An edit at position 0, such as typing the first
			// character or the setText("") in match, hides the suggestions instead of querying.
			if (start != 0) {
				afterTextChangeds("" + s.toString());
			} else {
				if (list_recommend.getVisibility() == View.VISIBLE) {
					list_recommend.setVisibility(View.GONE);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	public void afterTextChangeds(String chars) {

		// Text containing a CJK character gets no suggestion lookup, and the list is left as it
		// was.
		if (!checkNeedTranslate(chars)) {
			List<Words> mlList = dictHelper.getRecommend(chars);
			mStrings.clear();
			if (mlList.size() >= 5) {
				mStrings.addAll(mlList.subList(0, 4));
			}else{
				mStrings.addAll(mlList);
			}
			adapterOfRecommend.notifyDataSetChanged();
			// The suggestion list is shown only when at least one word was added.
			if (adapterOfRecommend.getCount() > 0) {
				list_recommend.setVisibility(View.VISIBLE);
			} else {
				list_recommend.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns true when at least one character falls in the range U+4E00 to U+9FA5; empty input
	 * returns false.
	 */
	private boolean checkNeedTranslate(String src) {
		boolean tag = false;
		if (src.length() > 0) {
			String regexString = "[\u4e00-\u9fa5]";
			Pattern pattern = Pattern.compile(regexString);
			Matcher matcher = pattern.matcher(src);
			if (matcher.find()) {
				tag = true;
			}
		}
		return tag;
	}

	/**
	 * Adapts the history list for the grid, giving every card the fixed itemWidth x itemHeight
	 * size captured at construction.
	 */
	class FrontAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Words> mlist;
		Context context;
		AbsListView.LayoutParams layoutParams ;
		public FrontAdapter(Context _Context, List<Words> _list) {
			this.context = _Context;
			this.mlist = _list;
			inflater = LayoutInflater.from(_Context);
			layoutParams=new AbsListView.LayoutParams(itemWidth, itemHeight);
		}

		public int getCount() {
			return mlist.size();
		}

		public Object getItem(int position) {
			return mlist.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0, so item ids cannot tell cards apart.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A card is inflated and sized only when no recycled view is passed in; a recycled
			// view carries its Holder in its tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_wordcontest, null);
				convertView.setLayoutParams(layoutParams);
				holder.tv_big = (TextView) convertView.findViewById(R.id.tv_big);
				holder.tv_def = (TextView) convertView.findViewById(R.id.tv_def);
				holder.tv_timestamp = (TextView) convertView.findViewById(R.id.tv_datetime);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			bindData(holder, position);
			return convertView;
		}

		void bindData(Holder holder, int i) {
			Words word = mlist.get(i);
			holder.tv_big.setText(word.getWord());
			holder.tv_def.setText(word.getDefinition());
			holder.tv_timestamp.setText(Utils.getTimeStampFormatHaomiao(word.getTimestamp()));
		}

		class Holder {
			TextView tv_big, tv_def, tv_timestamp;
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ibtn_query) {
			match(getString());
		}
	}

	private String getString() {
		return et_query.getText().toString();
	}

}
