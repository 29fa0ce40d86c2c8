/*
 * Static screen that fills a text view with the contents returned by Utils.getStringFromTxt for
 * "aboutus.txt" and wires a back button. The layout is inflated in onCreateView and handed to
 * initView, which does all of the view lookup. The back button is relabelled with a fixed string
 * and returns to the previous screen through the host activity's back handling.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.push_listener.OnClickListener;
import com.telvafen.main.R;
import com.main.utils.Utils;

public class AboutusFragment extends Fragment{
	
	Button btn_back;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_aboutus, null);
		
		initView(view);
		
		return view;
	}
	
	protected void initView(View view){
		TextView tv = (TextView) view.findViewById(R.id.tv_content);
		
		String content = Utils.getStringFromTxt("aboutus.txt", this.getActivity());
		
		tv.setText(content);
		
		btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setText("关于我们");
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Goes through the activity rather than the fragment manager, so whatever back
				// behaviour the host activity defines also applies here.
				AboutusFragment.this.getActivity().onBackPressed();
			}
		});
	}
}
