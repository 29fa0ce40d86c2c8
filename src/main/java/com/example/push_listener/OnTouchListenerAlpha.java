/*
 * Gives touch feedback by setting a view's background alpha to 180 on press and 250 on release.
 * Views without a background are left alone. Returning false lets click listeners still receive
 * the event.
 */
package com.example.push_listener;

import android.view.MotionEvent;
import android.view.View;

public class OnTouchListenerAlpha implements View.OnTouchListener{

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int alpha = 180;
		if (v.getBackground() != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(alpha);
				v.invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setAlpha(250);
				v.invalidate();
			}
		}
		return false;
	}

}
