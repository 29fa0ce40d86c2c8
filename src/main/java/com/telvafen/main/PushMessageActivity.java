/*
 * Message-center screen that hosts fragments in a ViewPager and keeps a two-button radio group
 * matched to the current page. The activity and its PagerAdapter share the mList list, so the
 * pager gets its pages when addFragments adds a fragment and notifies the adapter; initView must
 * therefore run first so the adapter exists. Only one fragment is added, so page 1 never exists.
 */
package com.telvafen.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvafen.fragments.PushmessageFragment;

import java.util.ArrayList;
import java.util.List;

public class PushMessageActivity extends FragmentActivity implements
		View.OnClickListener {
	Button btn_back;
	PagerAdapter mPagerAdapter;
	ViewPager viewPager;
	RadioGroup rgp;
	RadioButton rbtn_1, rbtn_2;
	List<Fragment> mList = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_pushmessagelist);
		initView();
		addFragments();
	}

	protected void addFragments() {
		mList.add(new PushmessageFragment());
		mPagerAdapter.notifyDataSetChanged();
	}

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Tapping the second button asks for page 1. With a single page, ViewPager clamps the
			// request to page 0, so the check below sets the first button again.
			if (checkedId == R.id.rbtn_1) {
				viewPager.setCurrentItem(0);
			} else if (checkedId == R.id.rbtn_2) {
				viewPager.setCurrentItem(1);
				if (viewPager.getCurrentItem() != 1) {
					rbtn_1.setChecked(true);
				}
			}
		}
	};
	/**
	 * Swipes update the radio buttons, so both controls show the same page.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				rbtn_1.setChecked(true);
			} else if (position == 1) {
				rbtn_2.setChecked(true);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	protected void initView() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mList);
		viewPager.setAdapter(mPagerAdapter);
		rgp = (RadioGroup) findViewById(R.id.rgp);
		rgp.setOnCheckedChangeListener(onCheckedChangeListener);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		rbtn_1 = (RadioButton) findViewById(R.id.rbtn_1);
		rbtn_2 = (RadioButton) findViewById(R.id.rbtn_2);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setText("消息中心");
	}

	class PagerAdapter extends FragmentPagerAdapter {
		List<Fragment> fragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			// Keeps the caller's list instead of a new one, so fragments the activity adds later
			// appear after notifyDataSetChanged.
			this.fragments = fragments;
		}

		/**
		 * With this constructor the list stays empty, so the pager has no pages.
		 */
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
