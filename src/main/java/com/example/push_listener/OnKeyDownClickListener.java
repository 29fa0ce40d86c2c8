/*
 * Callback for a back key event, given the pressed key code.
 */
package com.example.push_listener;

public interface OnKeyDownClickListener {
	public void onBack(int keyCode);
}
