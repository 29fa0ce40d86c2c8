/*
 * Hosts one fragment whose class name comes from the classname extra. The fragment is created by
 * reflection and given the intent's extras as arguments. Every activity result is forwarded to a
 * single registered callback.
 */
package com.telvafen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class LoginFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainfragment);
        // Skipped on recreation because the fragment manager restores the earlier fragment itself.
        if (savedInstanceState == null) addInitialFragment();
	}
	
	protected void addInitialFragment() {
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("classname")) {
			String classname = getIntent().getExtras().getString("classname");
			Fragment fragment;
			try {
				// The class needs a public no-argument constructor. If it can't be found or
				// created, the error is printed and the frame stays empty.
				fragment = (Fragment) (Class.forName(classname).newInstance());
				fragment.setArguments(getIntent().getExtras());
				replaceFragment(fragment, classname);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds into R.id.frame with no back stack entry, so Back closes the activity; tag is unused.
	 */
	public void replaceFragment(Fragment fragment, String tag) {
		FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
		ftrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ftrans.add(R.id.frame, fragment);
		ftrans.commit();
	}
	
	public void addFragmentBackstack(Fragment fragment, String tag){
		FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
		ftrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ftrans.add(R.id.frame, fragment);
		ftrans.addToBackStack(tag);
		ftrans.commit();
	}
	
	public interface ActivityResultCallback {
		public void activityResultBack(int requestCode, int resultCode, Intent data);
	}

	private ActivityResultCallback activityResultCallback;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A callback must be registered before any result arrives, since it is called without a
		// check. Only the last one registered is kept.
		activityResultCallback.activityResultBack(requestCode, resultCode, data);
	}
	
	public void addActivityResultCallback(ActivityResultCallback activityResultCallback) {
		this.activityResultCallback = activityResultCallback;
	}
}
