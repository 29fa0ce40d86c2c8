/*
 * Runs account setup: email registration, a popup email login, and a Weibo sign-in opened as a
 * child screen. Each request is wrapped in a Task that names this activity as its handler and is
 * queued on MyHandler. Replies come back through handMsg, which routes them by tag to
 * handleRegister or handleLogin. A success stores the returned profile in InitHelper and then
 * calls toMyzone. The "request" extra read in onCreate decides whether the screen returns a result
 * to its caller or opens profile editing.
 */
package com.telvafen.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.PointType;
import com.example.mmode.Register;
import com.example.mmode.Task;
import com.example.push_sns.OauthXLActivity;
import com.google.gson.JsonParser;
import com.telvafen.fragments.ModifyProfileFragment;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterChooseActivity extends BaseActivity implements
		OnTouchListener, InterfaceHandler ,OnClickListener ,OnCheckedChangeListener {
	Register register;
	Button btn_login, btn_register;
	TextView tv_weibo, tv_qq, tv_douban;
	View layout_weibo, layout_qq, layout_douban;
	Button ibtn_back;
	ImageButton ibtn_next;
	Context context;
	InitHelper initHelper;
	EditText et_email, et_password, et_screenname;
	HashMap<String, Object> params_register;
	MyApplication app;
	RadioGroup radioGroup;
	RadioButton rbtn_female, rbtn_male;
	ProgressBar pbar_login;
	ImageView img_weiboreg;
	View layout_weibo_register, layout_qzone_register, layout_login, layout_title , layout_toast;
	Dialog dialog_login;
	/**
	 * Starts as "m" to match the male radio button; onCheckedChanged updates it and doRegister
	 * sends it.
	 */
	String gender = "m";
	/**
	 * Taken from the starting intent in onCreate; the value 200 makes toMyzone and the Weibo
	 * result hand a result back to the caller instead of opening the profile screen.
	 */
	int request = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		// Must run before setContentView in onCreate, because the window feature has to be
		// requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		request = getIntent().getIntExtra("request", 0);
		initHelper = InitHelper.getInstance(context);
		setContentView(R.layout.registerchoose);
		initView();
	}

	private void initView() {
		ibtn_back = (Button) findViewById(R.id.btn_back);
		ibtn_back.setText(context.getString(R.string.zhucezhanghao));
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		ibtn_back.setOnClickListener(this);
		ibtn_next.setOnClickListener(this);
		// The next button is wired to onClick but hidden, and onClick has no case for its id.
		ibtn_next.setVisibility(View.INVISIBLE);
		layout_title = findViewById(R.id.layout_title);
		
		tv_weibo = (TextView) findViewById(R.id.tv_weibo);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		tv_douban = (TextView) findViewById(R.id.tv_douban);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		et_screenname = (EditText) findViewById(R.id.et_screenname);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		layout_weibo = findViewById(R.id.layout_weibologin);
		layout_weibo.setOnClickListener(this);
		// The same three layouts also get onTouch, which dims them while pressed; the click itself
		// is handled by onClick.
		layout_weibo.setOnTouchListener(this);
		layout_qq = findViewById(R.id.layout_qqlogin);
		layout_qq.setOnClickListener(this);
		layout_qq.setOnTouchListener(this);
		layout_douban = findViewById(R.id.layout_doubanlogin);
		layout_douban.setOnClickListener(this);
		layout_douban.setOnTouchListener(this);
		layout_toast = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
		radioGroup = (RadioGroup) findViewById(R.id.rgp_register);
		radioGroup.setOnCheckedChangeListener(this);
		rbtn_female = (RadioButton) findViewById(R.id.rbtn_female);
		rbtn_male = (RadioButton) findViewById(R.id.rbtn_male);
	}

	protected void doRegister() {
		// Counts the empty fields among email, password and screen name; for example, with only
		// the screen name filled in, x is 2 and the toast reports two required fields.
		EditText[] ets = new EditText[] { et_email, et_password, et_screenname };
		int x = 0;
		for (int i = 0; i < ets.length; i++) {
			if (ets[i].getText().length() == 0)
				x++;
		}
		if (x > 0) {
			Toast.makeText(context, "有" + x + "项得必填哦！", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Creates a device user id the first time: the MD5 of a random UUID, lowercased, saved
			// in InitHelper so later requests reuse it.
			if (initHelper.getUserid().equals(""))
				initHelper.put(InitHelper.USERID,
						MD5Util.getMD5String(UUID.randomUUID().toString()).toLowerCase());
			params_register = new HashMap<String, Object>();
			// The username is sent as a single space; the screen name field carries the name the
			// user typed.
			params_register.put("username", " ");
			params_register.put("email", et_email.getText().toString());
			// The password is sent as its MD5 hash, not as typed.
			params_register.put("password",
					MD5Util.getMD5String(et_password.getText().toString()));
			// The "mid" parameter holds the current time in milliseconds, as a string.
			params_register.put("mid", System.currentTimeMillis() + "");
			params_register.put("screenname", et_screenname.getText()
					.toString());
			params_register.put("userid", initHelper.get(InitHelper.USERID));
			params_register.put("gender", gender);
			params_register.put("topicid", initHelper.get(InitHelper.TOPICID));
			Task task = new Task(this, Urls.postRegister(),
					params_register, Task.TYPE_POST_DATA_PARAMS, app.getDialog(context));
			MyHandler.putTask(task);
		}
	}

	protected void doLogin() {
		dialog_login = new Dialog(context, R.style.dialog_touming);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_login,
				null);
		// These locals shadow the activity's own fields of the same names; they refer to the
		// dialog's fields, not the registration form.
		final EditText et_email = (EditText) view.findViewById(R.id.et_email);
		final EditText et_password = (EditText) view
				.findViewById(R.id.et_password);
		View btn_login = view.findViewById(R.id.layout_login);
		// pbar_login is assigned here, so loginTask, which shows it, can only run after the dialog
		// has been built.
		pbar_login = (ProgressBar) view.findViewById(R.id.pbar_login);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (et_email.getText().length() == 0
						|| et_password.getText().length() == 0)
					Toast.makeText(context, context.getString(R.string.bitian),
							Toast.LENGTH_SHORT).show();
				else
					loginTask(et_email.getText().toString(), et_password
							.getText().toString());
			}
		});
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_login.dismiss();
			}
		});
		dialog_login.setContentView(view);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		LayoutParams lp = dialog_login.getWindow().getAttributes();
		// The dialog is eight ninths of the screen width; on a 1080-pixel-wide screen that is 960
		// pixels.
		lp.width = (width * 8) / 9;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog_login.getWindow().setAttributes(lp);
		dialog_login.setCanceledOnTouchOutside(false);
		// With both cancel options off, the dialog closes only through its cancel button or
		// through toMyzone after a successful login.
		dialog_login.setCancelable(false);
		dialog_login.show();
	}

	protected void loginTask(String email, String password) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("password", password);
		// Uses the stored device user id, which may be empty if doRegister or toLoginWeibo has not
		// run yet.
		params.put("userid", initHelper.getUserid());

		Task task = new Task(this, Urls.postLogin(), params, Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
		pbar_login.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			arg0.getBackground().setAlpha(180);
			arg0.invalidate();
		} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			arg0.getBackground().setAlpha(250);
			arg0.invalidate();
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires.
		return false;
	}

	protected void handleLogin(String result) {
		// An empty reply is ignored here; handMsg still hides the progress bar afterwards.
		if (result.length() != 0) {
			pbar_login.setVisibility(View.GONE);
			try {
				JSONObject object = new JSONObject(result);
				String code = object.getString("code");
				String message = object.getString("message");

				// On code "200", the message field is itself a JSON profile string; it is saved
				// whole, and its "mid" field is parsed with Gson and saved separately.
				if (code != null && code.equals("200")) {
					if (message.length() > 0) {
						initHelper.put(InitHelper.PROFILESTRING, message);
						initHelper.put(InitHelper.MID, new JsonParser().parse(message)
								.getAsJsonObject().get("mid").getAsString());
						toMyzone();
					}
				} else {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "Login failed", Toast.LENGTH_SHORT).show();
			}

		}
	}

	void handleRegister(String result) {
		try {
			JSONObject object = new JSONObject(result);
			String code = object.getString("code");
			if (code != null && code.equals("200")) {
				String profile = object.getString("message");
				// Storing only happens when the profile text contains "mid", so the Gson lookup
				// below has that field to read; otherwise nothing happens and no toast is shown.
				if (profile.length() > 0 && profile.contains("mid")) {
					initHelper.put(InitHelper.PROFILESTRING, profile);
					initHelper.put(InitHelper.MID,
							new JsonParser().parse(profile).getAsJsonObject()
									.get("mid").getAsString());
					// A successful email registration awards the registration point before the
					// screen is left.
					new PointHandler(context).addPoint(PointType.REGISTER_ACCOUNT, true, true);
					toMyzone();
				}
			} else {
				Toast.makeText(context, "Registion faild", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, "Registion faild", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void handMsg(Object... objs) {
		// objs[0] is the response body and objs[2] is the task tag, which is compared with the MD5
		// of each request URL to tell register replies from login replies.
		String result = objs[0].toString();
		String tag = objs[2].toString();
		if (tag.equals(MD5Util.getMD5String(Urls.postRegister())))
			handleRegister(result);
		else if (tag.equals(MD5Util.getMD5String(Urls.postLogin()))) {
			handleLogin(result);
		}
		// Checked for null because pbar_login exists only once doLogin has built the login dialog,
		// and register replies can arrive before that.
		if(pbar_login != null)
			pbar_login.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			doLogin();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_weibologin:
			toLoginWeibo();
			break;
		case R.id.layout_qqlogin:
			toLoginQQ();
			break;
		case R.id.layout_doubanlogin:
			toLoginDouban();
			break;
		case R.id.btn_register:
			doRegister();
			break;

		}
	}

	void toLoginWeibo() {
		// Makes sure some user id is stored before the Weibo screen opens; its result comes back
		// to onActivityResult under request code 100.
		if (initHelper.getUserid().equals(""))
			initHelper.put(InitHelper.USERID, "1");
		Intent intent = new Intent(context, OauthXLActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (request == 200) {
					Intent intent = new Intent();
					intent.putExtra("request", "1");
					setResult(RESULT_OK, intent);
					// finish() does not end this method, so the point below is still added after
					// the activity is marked to close.
					finish();
					//add weibo register point
					new PointHandler(context).addPoint(PointType.REGISTER_ACCOUNT, true, true);
				} else
					toMyzone();
			} else
				Toast.makeText(context,
						"新浪微博绑定失败，请重试！", Toast.LENGTH_SHORT)
						.show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void toLoginQQ() {

	}

	void toLoginDouban() {

	}

	void toMyzone() {
		// Closes the login dialog if it is open, so it is not left attached to the finishing
		// activity.
		if (dialog_login != null && dialog_login.isShowing()) {
			dialog_login.dismiss();
		}
		if (request == 200) {
			Intent intent = new Intent();
			intent.putExtra("request", "1");
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// The "status" extra is passed to ModifyProfileFragment exactly as written.
			Intent intent = new Intent(context, ModifyProfileFragment.class);
			intent.putExtra("status", "wanshan");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the group's checked id rather than the checkedId argument; any other id leaves
		// gender unchanged.
		int rbtn_id = group.getCheckedRadioButtonId();
		if (rbtn_id == R.id.rbtn_male) {
			gender = "m";
		} else if (rbtn_id == R.id.rbtn_female) {
			gender = "f";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume so the analytics library can time the
		// session of this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
