package com.telvafen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 匹配到的练习: 显示对方头像("icon")、昵称("screenname")和话题("title"), 点击开始练习子话题("sid")
 */
public class PpPage extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pppage, null);
		Bundle args = getArguments();
		ImageLoader.getInstance().displayImage(args.getString("icon"), (ImageView) view.findViewById(R.id.img));
		((TextView) view.findViewById(R.id.tv_name)).setText(args.getString("screenname"));
		((TextView) view.findViewById(R.id.tv_title)).setText(args.getString("title"));
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		Bundle args = getArguments();
		Intent intent = new Intent(getActivity(), MessageExpandFragmentActivity.class);
		intent.putExtra("sid", args.getString("sid"));
		intent.putExtra("title", args.getString("title"));
		intent.putExtra("screenname", args.getString("screenname"));
		intent.putExtra("usericon", args.getString("icon"));
		intent.putExtra("where", "topic");
		startActivity(intent);
	}
}
