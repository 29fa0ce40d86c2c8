/*
 * Hosts a single fragment whose class name arrives in the intent's "class" extra, creating it by
 * reflection into R.id.frame.
 */
package com.telvafen.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class MyFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainfragment);
		// On recreation the fragment manager restores the earlier fragment, so adding another here
		// would stack a duplicate.
		if (savedInstanceState != null)
			return;
		Bundle bundle = getIntent().getExtras();
		try {
			// The named class needs a public no-argument constructor; on a lookup or construction
			// failure the trace is printed and the frame stays empty.
			Fragment fragment = (Fragment)Class.forName(bundle.getString("class")).newInstance();
			getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.frame, fragment, bundle.getString("class"))
			.commitAllowingStateLoss();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
