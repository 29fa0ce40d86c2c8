package com.example.push_main.wxapi;

import android.os.Bundle;

import com.example.push_sns.SendToWXActivity;

/**
 * 微信分享入口: ShareHandler 把分享内容放在 extra "bundle" 里 (snstype "2" 好友, "3" 朋友圈),
 * 展开成普通 extras 后按 SendToWXActivity 的方式分享
 */
public class WXEntryActivity extends SendToWXActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null)
			getIntent().putExtras(bundle);
		super.onCreate(savedInstanceState);
	}
}
