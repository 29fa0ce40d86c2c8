/*
 * Shows a dialog the full width and height of the screen with the given layout as soon as it is
 * constructed. Tapping anywhere on the layout dismisses it. Every dismissal, whether by tap, back
 * key or destroy, calls layoutClick on the callback.
 */
package com.example.handler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.example.push_listener.OnClickListener;
import com.telvafen.main.R;

public class OverlayoutHelper {
	View view;
	Dialog dialog;
	public OverlayoutHelper(Context context, int layoutId, final OverlayoutCallback overlayoutCallback) {
		dialog = new Dialog(context, R.style.style_black_dialog);
		View view = LayoutInflater.from(context).inflate(layoutId,null); 
		dialog.setContentView(view);
		// The listener is on the root view, so a tap anywhere on the overlay closes it unless a
		// child view handles the touch itself.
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
				// This also runs when destroy dismisses the dialog, so callers that call destroy
				// still get layoutClick.
				overlayoutCallback.layoutClick();
			}
		});
		dialog.show();
	}
	
	/**
	 * Dismisses only when the dialog is still showing, so repeated calls change nothing.
	 */
	public void destroy(){
		if(dialog!=null)
			if(dialog.isShowing())
				dialog.dismiss();
	}
	public interface OverlayoutCallback{
		void layoutClick();
	}
	
}
