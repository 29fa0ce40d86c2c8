/*
 * A home-page tab that shows the user's points and a short list of point records, or a register
 * prompt when no mid is stored. It fetches the list from Urls.getPointList when its view is
 * created and each time HomePage reports a page change under key "3", and rebuilds the rows by
 * asking PointsAdapter for each view. The mid field remembers which user was last shown, so the
 * page-change listener and the activity-result callback can swap between the list and the prompt
 * on login and logout. A checkbox keeps a "1" or "0" flag under KEY_TANCHU in InitHelper.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mmode.Task;
import com.example.push_adapter.PointsAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.R;
import com.telvafen.main.RegisterChooseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.List;

public class PointFragment extends Fragment implements View.OnClickListener {
	/**
	 * Stored as "1" or "0"; initView treats any value other than "0" as checked.
	 */
	public static final String KEY_TANCHU = "chk_tanchu";
	Button btn_back;
	TextView tv_point;
	TextView tv_pointdetail;
	TextView tv_start;
	CheckBox chk_tanchu;
	LinearLayout layout_pointlist;
	PointsAdapter mAdapter;

	View layout_unregister;

	/**
	 * Backing list handed to PointsAdapter; handlePointList clears and refills it in place so the
	 * adapter keeps the same list object.
	 */
	List<JsonObject> pointlist = new ArrayList<JsonObject>();

	InitHelper initHelper;

	/**
	 * The mid last shown; "" means the register prompt is up. The page-change listener fills it on
	 * login and the result callback clears it on logout.
	 */
	String mid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper = InitHelper.getInstance(getActivity());
		mid = initHelper.getMid();
		// Both listeners are registered on the host activity, so this fragment must be attached to
		// HomePage or the casts throw ClassCastException.
		pagechange();
		((HomePage) getActivity())
				.addActivityResultCallback(new HomePage.ActivityResultCallback() {

					@Override
					public void activityResultBack(int req, int resultcode,
							Intent intent) {
						InfoPrinter.printLog("activityResultBack:" + req);
						// This acts only when the mid has changed since creation and is now empty,
						// i.e. after a logout. In that case the list is hidden, the register
						// prompt is shown and the mid is forgotten, so the next login swaps back.
						if (!mid.equals(initHelper.getMid()) && (initHelper.getMid().equals(""))) {
							if (initHelper.getMid().equals("")) {
								layout_unregister.setVisibility(View.VISIBLE);
								layout_pointlist.setVisibility(View.GONE);
								mid = "";
							}else {
								layout_unregister.setVisibility(View.GONE);
								layout_pointlist.setVisibility(View.VISIBLE);
							}
						}
					}
				});
	}

	protected void pagechange() {
		((HomePage) getActivity())
				.addViewPagerChangeListener(new HomePage.PageChangeListener() {

					@Override
					public void pageChanged(int position) {
						// With a stored mid, a tab that was showing the prompt switches to the
						// list and remembers the new mid, and every page change refetches; without
						// one the prompt is shown.
						if (!InitHelper.getInstance().getMid().equals("")) {
							if (mid.equals("")) {
								layout_unregister.setVisibility(View.GONE);
								layout_pointlist.setVisibility(View.VISIBLE);
								mid = initHelper.getMid();
							}
							addPointListTask();
						}else {
							layout_unregister.setVisibility(View.VISIBLE);
							layout_pointlist.setVisibility(View.GONE);
						}

					}
				}, "3");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_point, null);
		initView(view);
		// Fetches only after initView, because handlePointList writes into layout_pointlist and
		// tv_point.
		addPointListTask();
		return view;
	}

	protected void initView(View view) {
		tv_start = (TextView) view.findViewById(R.id.tv_start);
		tv_start.setOnClickListener(this);
		tv_point = (TextView) view.findViewById(R.id.tv_point);
		layout_pointlist = (LinearLayout) view
				.findViewById(R.id.layout_pointlist);
		// The adapter only builds row views for handlePointList; it is not attached to any list
		// view.
		mAdapter = new PointsAdapter(pointlist, getActivity());
		tv_pointdetail = (TextView) view.findViewById(R.id.jifenxiangqing);
		tv_pointdetail.setOnClickListener(this);

		chk_tanchu = (CheckBox) view.findViewById(R.id.chk_tanchu);
		chk_tanchu.setOnCheckedChangeListener(checkedChangeListener);
		layout_unregister = view.findViewById(R.id.layout_unregister);
		
		// Initial visibility comes from the stored mid; later switches are left to the HomePage
		// listeners.
		if (initHelper.getMid().equals("")) {
			layout_unregister.setVisibility(View.VISIBLE);
			layout_pointlist.setVisibility(View.GONE);
		} else {
			layout_unregister.setVisibility(View.GONE);
			layout_pointlist.setVisibility(View.VISIBLE);
		}
		if (initHelper.get(KEY_TANCHU).equals("0")) {
			chk_tanchu.setChecked(false);
			chk_tanchu.setText("弹出关闭");
		} else {
			chk_tanchu.setChecked(true);
			chk_tanchu.setText("允许弹出");
		}
	}

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The stored flag and the label change together, matching what initView sets for the
			// same value.
			if (isChecked) {
				initHelper.put(KEY_TANCHU, "1");
				chk_tanchu.setText("允许弹出");
			} else {
				initHelper.put(KEY_TANCHU, "0");
				chk_tanchu.setText("弹出关闭");
			}
		}
	};

	protected void addPointListTask() {
		// The mid is read when the call is made, so each fetch asks for the user logged in at that
		// moment, and the reply bypasses any cache.
		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				// A reply that arrives after the fragment has left its activity has no screen to fill.
				if (getActivity() == null)
					return;
				String result = objs[0].toString();
				handlePointList(result);
			}
		}, Urls.getPointList(InitHelper.getInstance().getMid(), "1", "3"), null,
				Task.TYPE_GET_STRING_NOCACHE, null);
		MyHandler.putTask(task);
	}

	protected void handlePointList(String result) {
		pointlist.clear();
		JsonParseUtils jsonParseUtils = new JsonParseUtils(result);
		JsonObject jsonObject = jsonParseUtils.getJsonObject();
		// A reply without "rows" leaves the views as they were.
		if (jsonObject.has("rows")) {
			JsonArray jsonArray = jsonObject.get("rows").getAsJsonArray();
			for (int i = 0; i < jsonArray.size(); i++) {
				pointlist.add(jsonArray.get(i).getAsJsonObject());
			}
			mAdapter.notifyDataSetChanged();
			// Rows are rebuilt by hand: each adapter view is added at full width, followed by a
			// more-down arrow with id tv_pull_down that onClick routes to PointListFragment.
			layout_pointlist.removeAllViews();

			for (int i = 0; i < pointlist.size(); i++) {
				View view = mAdapter.getView(i, null, null);
				layout_pointlist.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			TextView tv_pull_down = new TextView(getActivity());
			tv_pull_down.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.ic_more_down, 0, 0);
			tv_pull_down.setOnClickListener(this);
			tv_pull_down.setId(R.id.tv_pull_down);
			layout_pointlist.addView(tv_pull_down);
			// The total is read from "points" only when at least one row arrived; an empty array
			// shows "0".
			if (jsonArray.size() > 0) {
				tv_point.setText(jsonObject.get("points").getAsInt() + "");
			} else {
				tv_point.setText("0");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The detail link and the pull-down arrow both open PointListFragment inside
		// ChildFragmentActivity by class name; tv_start opens registration with request code 1.
		if (v.getId() == R.id.btn_back) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.jifenxiangqing) {
			Intent intent = new Intent(getActivity(),
					ChildFragmentActivity.class);
			intent.putExtra("classname",
					PointListFragment.class.getName());
			startActivity(intent);
		} else if (v.getId() == R.id.tv_start) {
			Intent intent = new Intent(getActivity(),
					RegisterChooseActivity.class);
			startActivityForResult(intent, 1);

		}else if (v.getId() == R.id.tv_pull_down) {
			Intent intent = new Intent(getActivity(),
					ChildFragmentActivity.class);
			intent.putExtra("classname",
					PointListFragment.class.getName());
			startActivity(intent);

		}
	}

}
