package com.solbefen.base;

import android.app.Activity;
import android.view.View;

/**
 * 普通Activity的基类, 布局里 android:onClick="onFinish" 的返回按钮关闭当前页
 */
public class BaseActivity extends Activity {

	public void onFinish(View view) {
		finish();
	}
}
