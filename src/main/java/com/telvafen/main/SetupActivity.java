/*
 * Shows the settings screen. SetupAdapter supplies the rows, and onItemClick compares the tapped
 * row's text against fixed titles. Depending on the match it opens an activity or a URI, shows a
 * share chooser or a toast, or clears the caches. The back button only finishes the activity.
 */
package com.telvafen.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.myclass.MyDialog;
import com.example.push_adapter.SetupAdapter;
import com.telvafen.fragments.AboutusFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.main.utils.Constant;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 设置页: SetupAdapter 的各行按标题打开对应的页面
 */
public class SetupActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept as a field because onItemClick looks up the tapped row's title by position through it.
	 */
	SetupAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; the platform throws if a window
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(R.string.misc_shezhi);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new SetupAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are told apart only by the text getItem returns, so each title below must match
		// SetupAdapter's text exactly. A title with no branch falls through and the tap does
		// nothing.
		String item = adapter.getItem(position).toString();
		if (item.equals("个人账号")) {
			toAccount();
		} else if (item.equals("更换主题")) {
			startActivity(new Intent(this, TopicListActivity.class));
		} else if (item.equals("语音朗读设置")) {
			startActivity(new Intent(this, TTSSetup.class));
		} else if (item.equals("关于我们")) {
			Intent intent = new Intent(this, ChildFragmentActivity.class);
			intent.putExtra("classname", AboutusFragment.class.getName());
			startActivity(intent);
		} else if (item.equals("当前版本")) {
			Toast.makeText(this, getString(R.string.misc_version, Utils.getAppVersionName(this)), Toast.LENGTH_SHORT).show();
		} else if (item.equals("隐私条款")) {
			openUri(Urls.getPrivacy());
		} else if (item.equals("清理缓存")) {
			clearCache();
		} else if (item.equals("您的建议")) {
			startActivity(new Intent(this, AdviseActivity.class));
		} else if (item.startsWith("点评")) {
			openUri("market://details?id=com.telvafen.main");
		} else if (item.equals("分享给好友")) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.yaoqinghuayu));
			sendIntent.setType("text/plain");
			// The chooser uses the row's own title as its heading.
			startActivity(Intent.createChooser(sendIntent, item));
		}
	}

	/** 未登录时提示注册, 否则打开自己的资料页 */
	protected void toAccount() {
		InitHelper initHelper = InitHelper.getInstance(this);
		// An empty mid leads to the registration dialog. Otherwise the profile screen receives the
		// mid and screen name as extras.
		if (initHelper.getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(this);
		} else {
			Intent intent = new Intent(this, ChildFragmentActivity.class);
			intent.putExtra("classname", ShowProfileFragment.class.getName());
			intent.putExtra("mid", initHelper.getMid());
			intent.putExtra("screen_name", initHelper.getScreen_Name());
			startActivity(intent);
		}
	}

	protected void openUri(String uri) {
		// ACTION_VIEW throws ActivityNotFoundException when no installed app handles the URI, for
		// example the market: scheme. Catching it shows a toast instead of crashing.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			Toast.makeText(this, R.string.misc_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	/** 清除图片缓存和下载的语音 */
	protected void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		// listFiles returns null when the folder is missing or unreadable, hence the check. Only
		// files directly inside the folder are deleted, and a failed delete is ignored.
		File[] files = new File(Constant.VOICE_CACHE_FOLDER).listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		Toast.makeText(this, R.string.misc_cache_cleared, Toast.LENGTH_SHORT).show();
	}
}
