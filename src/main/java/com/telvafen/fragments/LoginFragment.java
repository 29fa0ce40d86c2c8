/*
 * Shows a login form and posts its email, password and stored user id to the login endpoint as a
 * queued Task. onCreateView inflates the layout and init wires the views, so a tap on the login
 * view runs addLoginTask. The reply handler acts only when code is "200" with a non-empty message:
 * it stores the profile string and its "mid" in InitHelper, starts ChatService, opens the profile
 * screen and finishes the host activity. Any other reply shows a failure toast.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.service.ChatService;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.Urls;

import java.util.HashMap;

public class LoginFragment extends Fragment implements View.OnClickListener {
	TextView tv_login;
	EditText et_email;
	EditText et_password;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_login, null);
		init(view);
		return view;
	}

	/**
	 * Must run before any click, since addLoginTask reads the two EditText fields assigned here.
	 */
	protected void init(View view) {
		tv_login = (TextView) view.findViewById(R.id.tv_registration);
		et_email = (EditText) view.findViewById(R.id.et_email);
		et_password = (EditText) view.findViewById(R.id.et_password);
		tv_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		// Only tv_login registers this listener, so every click is a login attempt.
		addLoginTask();
	}

	// 添加登录任务
	protected void addLoginTask() {
		// Fields are read at click time; empty fields are sent as empty strings, not rejected.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", et_email.getText().toString());
		params.put("password", et_password.getText().toString());
		params.put("userid", InitHelper.getInstance().getUserid());
		InterfaceHandler handler = new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				// objs[0] is taken as the raw response body and parsed as JSON from its toString.
				JsonParseUtils parseUtils = new JsonParseUtils(objs[0]
						.toString());
				JsonObject jsonObject = parseUtils.getJsonObject();
				// A missing "code" or any other value, e.g. "500", goes to the failure toast.
				if (jsonObject.has("code")
						&& jsonObject.get("code").getAsString().equals("200")) {
					String message = jsonObject.get("message").getAsString();
					// A "200" reply with an empty message does nothing on screen: no toast and no
					// navigation.
					if (message.length() > 0) {
						InitHelper.getInstance().put(InitHelper.PROFILESTRING, message);
						// The message is itself parsed as JSON to pull "mid", so it must be an
						// object string holding a "mid" member.
						InitHelper
								.getInstance()
								.put(InitHelper.MID,
										new JsonParseUtils(message)
												.getJsonObject().get("mid")
												.getAsString());
						// The fragment may be detached when the reply arrives; the profile values
						// are stored by then either way.
						if (getActivity() == null)
							return;
						Intent intent_service = new Intent(getActivity(),
								ChatService.class);
						getActivity().startService(intent_service);
						Intent intent = new Intent(getActivity(),
								ModifyProfileFragment.class);
						intent.putExtra("status", "wanshan");
						startActivity(intent);
						getActivity().finish();
					}
				} else {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "登录失败,请重新输入用户名和密码",
								Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The progress dialog is built here and handed to the Task with the handler;
		// MyHandler.putTask queues it.
		Task task = new Task(handler, Urls.postLogin(), params, Task.TYPE_POST_DATA_PARAMS,
				MyDialog.getInstance().getDialog(getActivity(), "登录中..."));
		MyHandler.putTask(task);
	}
}
