/*
 * Hosts a MessageExpandFragment built from the launching intent's extras and routes activity
 * results to it, showing a toast when a result is missing or failed. Analytics are paused and
 * resumed along with the activity.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.solbefen.handler.MessageHandler;
import com.umeng.analytics.MobclickAgent;

public class MessageExpandFragmentActivity extends FragmentActivity {
	Context context;
	MessageExpandFragment expandFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = MessageExpandFragmentActivity.this;
		setContentView(R.layout.mainfragment);
		Bundle bundle = getIntent().getExtras();
		// On recreation the fragment manager restores the fragment itself, so the fragment is
		// looked up instead of added a second time.
		if (savedInstanceState == null) {
			expandFragment = new MessageExpandFragment();
			expandFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frame, expandFragment, "").commit();
		} else {
			expandFragment = (MessageExpandFragment) getSupportFragmentManager()
					.findFragmentById(R.id.frame);
		}
	}


	// 处理返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A user-selection result is handed to the fragment to send the message; a null intent
		// means no selection came back. A register result other than RESULT_OK only shows a toast.
		if (requestCode == MessageHandler.CODE_SELECT_USERID) {
			if (data != null) {
				expandFragment.sendMessageOnAcitityResult(data);
			} else {
				Toast.makeText(context, getString(R.string.huoquziliaoshibai),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == MessageExpandFragment.REGISTER_REQUEST) {
			if (resultCode != RESULT_OK)
				Toast.makeText(context, getString(R.string.weibozhuceshibai), Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
