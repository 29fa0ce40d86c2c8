/*
 * Shows the given layout in a screen-wide, full-height dialog as soon as it is constructed. A tap
 * on the layout closes it, and every dismissal, whether by tap, back or destroy, calls layoutClick
 * on the callback.
 */
package com.solbefen.handler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.example.push_listener.OnClickListener;
import com.telvafen.main.R;

public class OverlayoutHelper {

	Dialog dialog;
	View view;

	/**
	 * The callback must be non-null, since the dismiss listener calls it without a check.
	 */
	public OverlayoutHelper(Context context, int layoutid, final OverlayoutCallback overlayoutCallback) {
		dialog = new Dialog(context, R.style.style_black_dialog);
		View view = LayoutInflater.from(context).inflate(layoutid, null);
		this.dialog.setContentView(view);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				overlayoutCallback.layoutClick();
			}
		});
		dialog.show();
	}

	/**
	 * Does nothing once the dialog is closed; otherwise the callback fires through the dismiss
	 * listener.
	 */
	public void destroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public interface OverlayoutCallback {
		public void layoutClick();
	}

}
