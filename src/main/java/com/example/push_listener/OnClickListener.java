/*
 * A click listener whose switch on the view id has no cases, so it ignores every click.
 */
package com.example.push_listener;

import android.view.View;

public class OnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

}
