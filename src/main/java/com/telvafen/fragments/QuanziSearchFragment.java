/*
 * Searches circles by keyword. The query button sends the URL-encoded text and the current user id
 * as a GET request, and the reply replaces the results list shown through QuanziAdapter. Tapping a
 * result pushes a detail fragment, with that circle's id as an argument, onto the
 * ChildFragmentActivity back stack. The back button hands off to the activity's back handling.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.mmode.Quanzi;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.QuanziAdapter;
import com.google.gson.JsonArray;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class QuanziSearchFragment extends Fragment implements View.OnClickListener{

	ListView listview;
	ImageButton ibtn_back,ibtn_query;
	EditText et_keyword;


	List<Quanzi> mList=new ArrayList<Quanzi>();
	QuanziAdapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.layout_quanzisearch, null);
		
		initView(view);
		return view;
	}

	protected void initView(View view) {
		listview=(ListView)view.findViewById(R.id.listview);
		ibtn_back=(ImageButton)view.findViewById(R.id.ibtn_back);
		ibtn_query=(ImageButton)view.findViewById(R.id.ibtn_query);
		ibtn_back.setOnClickListener(this);
		ibtn_query.setOnClickListener(this);
		mAdapter=new QuanziAdapter(getActivity(), mList);
		// The adapter is backed by mList itself, so clearing and refilling that list followed by
		// notifyDataSetChanged updates the screen.
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(itemClickListener);
		et_keyword=(EditText)view.findViewById(R.id.et_query);

	}
	
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The position indexes mList directly, because mList is the adapter's backing list.
			Quanzi quanzi=mList.get(arg2);
			QuanziDetailFragment quanziDetailFragment=new QuanziDetailFragment();
			Bundle bundle=new Bundle();
			bundle.putString("quanid", quanzi.getId()+"");
			quanziDetailFragment.setArguments(bundle);
			((ChildFragmentActivity)getActivity()).addFragmentBackstack(quanziDetailFragment, "quanzidetail");
		}
	};

	/**
	 * The keyword is UTF-8 URL-encoded before it is placed in the search URL. An empty keyword is
	 * still sent.
	 */
	protected void addSearchTask(String keyword){
		String url = null;
		try {
			url=Urls.getQuanziSearch(URLEncoder.encode(keyword,"utf-8").toString(), InitHelper.getInstance().getMid());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				// Clearing first makes each search replace the previous results. An empty reply
				// array leaves the list empty.
				mList.clear();
				JsonArray array=new JsonParseUtils(objs[0].toString()).getJsonArray();
				for(int i=0;i<array.size();i++){
					Quanzi mQuanzi=new Quanzi(array.get(i).getAsJsonObject());
					mList.add(mQuanzi);
				}
				mAdapter.notifyDataSetChanged();
			}
		}, url, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(getActivity())));
	}
	
	@Override
	public void onClick(View arg0) {
		if(arg0.getId()==R.id.ibtn_query){
			// The text is sent as typed, with no trimming.
			addSearchTask(et_keyword.getText().toString());
		}else if(arg0.getId()==R.id.ibtn_back){
			((ChildFragmentActivity)getActivity()).onBackPressed();
		}
	}
}
