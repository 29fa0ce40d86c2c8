/*
 * Builds a confirmation dialog once, at construction, from a title, a message and two button
 * labels. Each button tap goes to a listener the caller supplies, and the dialog then closes. The
 * constructor stores the texts before it inflates and sizes the dialog, so show and dismiss only
 * change the visibility of that one prebuilt window.
 */
package com.example.myclass;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telvafen.main.R;

public class ConfirmDialog implements View.OnClickListener {

	private Context context;
	private String title, content, positive, negative;
	private Dialog dialog;
	private ConfirmDialogListener listener;

	public ConfirmDialog(Context _context, String title, String content,
			String positive, String negative,
			ConfirmDialogListener _Listener) {
		this.context = _context;
		this.title = title;
		this.content = content;
		this.positive = positive;
		this.negative = negative;
		this.listener = _Listener;
		initDialog();
	}

	/**
	 * Must run after the fields are assigned, because it copies the title, content and labels into
	 * the inflated views. The window width is eight ninths of the screen width: for example, 1080
	 * pixels gives 960.
	 */
	private void initDialog() {
		dialog = new Dialog(context, R.style.style_dialog_confirm);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_exit, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		Button btn_positive = (Button) view.findViewById(R.id.btn_yes);
		Button btn_negative = (Button) view.findViewById(R.id.btn_no);
		tv_title.setText(title);
		tv_content.setText(content);
		btn_positive.setText(positive);
		btn_negative.setText(negative);
		btn_positive.setOnClickListener(this);
		btn_negative.setOnClickListener(this);
		dialog.setContentView(view);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		lp.width = width * 8 / 9;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
	}

	public void show() {
		// The isShowing check makes a repeated call do nothing instead of showing the dialog
		// again.
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_yes) {
			listener.positiveEvent();
		} else if (v.getId() == R.id.btn_no) {
			listener.negativeEvent();
		}
		dismiss();
	}

	public interface ConfirmDialogListener {
		void positiveEvent();

		void negativeEvent();
	}

}
