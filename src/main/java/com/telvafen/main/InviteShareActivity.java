/*
 * Shows an invite screen whose text field supplies the share content. ShareHandler is attached to
 * the share layout and, through the GetShareContentCallback, asks this activity for a bundle built
 * from that text.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solbefen.base.BaseActivity;
import com.solbefen.handler.ShareHandler;

//邀请分享界面
public class InviteShareActivity extends BaseActivity implements View.OnClickListener,ShareHandler.GetShareContentCallback {
	Context context;
	ShareHandler shareHandler = null;// 用于实现分享跳转的handler
	Button ibtn_back;
	ImageButton ibtn_next;
	View layout_share;
	EditText et_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		setContentView(R.layout.invite);
		findView();
		setView();
	}

	void findView() {
		layout_share = findViewById(R.id.layout_share);
		ibtn_back=(Button) findViewById(R.id.btn_back);
		ibtn_next=(ImageButton) findViewById(R.id.ibtn_next);
		et_content=(EditText) findViewById(R.id.et_content);
		// The handler is created over the share layout with no second argument, and this activity
		// registers as its content source.
		shareHandler = new ShareHandler(layout_share, null, context);
		shareHandler.registerCallback(this);
	}

	void setView() {
		// The back button doubles as the title showing the invite text; the next button is hidden.
		ibtn_back.setText(getString(R.string.yaoqingxuexihuoban));
		ibtn_back.setOnClickListener(this);
		ibtn_next.setVisibility(View.GONE);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		// Only the back button is handled, and it closes the screen.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}

	}

	/**
	 * Called by ShareHandler to get content: the typed text serves as both title and content, with
	 * an empty image, event type "i" and id "1".
	 */
	@Override
	public void getContent() {
		Bundle bundle = new Bundle();
		bundle.putString("title",et_content.getText().toString());
		bundle.putString("content", et_content.getText().toString());
		bundle.putString("image", "");
		bundle.putString("eventtype", "i");
		bundle.putString("id", "1");
		shareHandler.setBundle(bundle);
	}
}
