/*
 * Callback with a single no-argument onResume method for resume notifications.
 */
package com.example.push_listener;

public interface OnResumeListener {
	public void onResume();
}
