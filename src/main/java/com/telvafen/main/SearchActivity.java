/*
 * Searches users by keyword and lists the matches. A search starts from the keyboard's search
 * action or from the done image; both call addKeywordTask. That method URL-encodes the text and
 * queues an uncached GET task on MyHandler with this activity as handler. handMsg parses the reply
 * into profiles and swaps them into mlist, the list the adapter shows. When nothing matches,
 * tv_header is shown and the list is emptied.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.UsersAdapter;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener,
		InterfaceHandler {
	/**
	 * The adapter holds this same list object, so the code changes its contents in place and calls
	 * notifyDataSetChanged instead of replacing it.
	 */
	List<Profile> mlist = new ArrayList<Profile>();
	ListView listview;
	ImageView img_done;
	UsersAdapter adapter;
	Context context;
	EditText et_keyword;
	TextView tv_header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlist);
		context = this;
		initView();
	}

	void initView() {
		listview = (ListView) findViewById(R.id.listview);
		adapter = new UsersAdapter(context, mlist);
		tv_header = (TextView) findViewById(R.id.tv_header);
		adapter.switchDeleteImageButton(false);
		et_keyword = (EditText) findViewById(R.id.et_query);
		et_keyword.setHint(R.string.shuruyingwenming);
		img_done = (ImageView) findViewById(R.id.img_done);
		listview.setAdapter(adapter);
		
		img_done.setOnClickListener(this);
		et_keyword.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					addKeywordTask(et_keyword.getText().toString());
				}
				// Returning false lets the keyboard go on with its default handling after the
				// search is queued.
				return false;
			}
		});
	}

	void addKeywordTask(String keyword) {
		// The one-argument URLEncoder.encode uses the platform's default charset to encode the
		// keyword for the query string.
		final String word = URLEncoder.encode(keyword);
		Task task = new Task(this, Urls.getSearchList(word), "search",
			Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(context));
		MyHandler.putTask(task);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onFinish(View view) {
		super.onFinish(view);
	}

	@Override
	public void handMsg(Object... objs) {
		List<Profile> templist = JsonUtils.string2Profiles(objs[0].toString());
			// An empty result clears any earlier matches and shows tv_header instead of leaving
			// stale rows.
			if (templist.size() == 0) {
				tv_header.setVisibility(View.VISIBLE);
				mlist.clear();
				adapter.notifyDataSetChanged();
			} else {
				tv_header.setVisibility(View.GONE);
				mlist.clear();
				mlist.addAll(templist);
				adapter.notifyDataSetChanged();
				// addAll has already copied the references into mlist, so clearing the temporary
				// list leaves the displayed data intact.
				templist.clear();
			}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_done:
			addKeywordTask(et_keyword.getText().toString());
			break;
		}
	}
}
