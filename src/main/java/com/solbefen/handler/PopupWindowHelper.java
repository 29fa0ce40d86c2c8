package com.solbefen.handler;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telvafen.main.R;

/**
 * 标题栏"更多"按钮下的弹出菜单, 点击的菜单项id交给PopupClickListener
 */
public class PopupWindowHelper implements View.OnClickListener {

	public interface PopupClickListener {
		void itemClick(int itemId);
	}

	Context context;
	PopupClickListener listener;
	PopupWindow mPopupWindow;

	public PopupWindowHelper(Context context, PopupClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void showPopupWindow(int xOff, int yOff, View anchor) {
		dismissPop();
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_popwindow, null);
		view.findViewById(R.id.tv_1).setOnClickListener(this);
		view.findViewById(R.id.tv_2).setOnClickListener(this);
		view.findViewById(R.id.tv_3).setOnClickListener(this);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		// 空背景使点击外部时弹出框消失
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, xOff, yOff);
	}

	public void dismissPop() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		dismissPop();
		listener.itemClick(v.getId());
	}
}
