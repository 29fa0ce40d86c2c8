/*
 * Profile screen that reads the stored profile JSON from InitHelper, turns it into a Profile and
 * shows the nickname, a gender label and the introduction. If the conversion gives null, the text
 * views keep their layout text. handMsg exists for the InterfaceHandler contract and does nothing.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mmode.Profile;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.main.utils.JsonUtils;

public class RegisterActivity extends BaseActivity implements InterfaceHandler {
	View layout_title;
	ImageView img_icon;
	TextView tv_nickname, tv_gender, tv_introc;
	LinearLayout layout_tag_container;
	String profileString = "";
	Profile profile;
	Context context;
	InitHelper initHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile);
		// context and initHelper are set before initView because initView reads the profile
		// through initHelper.
		context = this;
		initHelper = InitHelper.getInstance(context);
		initView();
	}

	void initView() {
		layout_title = findViewById(R.id.layout_title);
		profileString = initHelper.get(InitHelper.PROFILESTRING);
		profile = JsonUtils.string2Profile(profileString);
		img_icon = (ImageView) findViewById(R.id.img_icon_profile);
		layout_tag_container = (LinearLayout) findViewById(R.id.layout_tag_container);
		tv_gender = (TextView) findViewById(R.id.et_gender_profile);
		tv_introc = (TextView) findViewById(R.id.et_introc_profile);
		tv_nickname = (TextView) findViewById(R.id.et_nickname_profile);
		if (profile != null) {
			// A gender of "m" shows "dashixiong"; any other value shows "xiaoshimei".
			tv_gender
					.setText(profile.getUser_gender().equals("m") ? "dashixiong"
							: "xiaoshimei");
			tv_nickname.setText(profile.getUser_name());
			tv_introc.setText(profile.getIntroc());
		}
	}

	@Override
	public void handMsg(Object... objs) {

	}
}
