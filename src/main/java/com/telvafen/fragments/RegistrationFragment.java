/*
 * Registers a new account from an email, a password and a display name. A click on the
 * registration text runs addRegistrationTask, which rejects the form if any field is empty, makes
 * sure a local userid exists and posts the fields. On success the response handler stores the
 * returned profile and mid, starts the chat service, awards registration points and opens the
 * profile screen before finishing the host activity.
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

import com.example.mmode.PointType;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.service.ChatService;
import com.google.gson.JsonObject;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;

import java.util.HashMap;
import java.util.UUID;

public class RegistrationFragment extends Fragment implements View.OnClickListener {

	TextView tv_registration;
	EditText et_email,et_password,et_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_registration, null);
		init(view);
		return view;
	}

	protected void init(View view) {
		tv_registration = (TextView) view.findViewById(R.id.tv_registration);
		tv_registration.setOnClickListener(this);
		et_email = (EditText) view.findViewById(R.id.et_email);
		et_password = (EditText) view.findViewById(R.id.et_password);
		et_name = (EditText) view.findViewById(R.id.et_name);
	}

	@Override
	public void onClick(View arg0) {
		addRegistrationTask();
	}
	
	protected void addRegistrationTask(){
		EditText[] ets = {et_email,et_password,et_name};
		int x=0;
		// Counts the empty fields. With email and name blank, x is 2 and the toast reports that
		// number.
		for(int i=0;i<ets.length;i++){
			if (ets[i].getText().length()==0) {
				x++;
			}
		}
		if (x>0) {
			Toast.makeText(getActivity(), "有"+x+"项得必填哦！", Toast.LENGTH_SHORT).show();
		}else{
			// A missing userid is generated as the lowercase MD5 of a random UUID and stored, so
			// later attempts reuse it.
			if (InitHelper.getInstance().getUserid().equals("")) {
				InitHelper.getInstance().put(InitHelper.USERID, MD5Util.getMD5String(
						UUID.randomUUID().toString()).toLowerCase());
			}
			HashMap<String, Object> params_register = new HashMap<String, Object>();
			params_register.put("username", " ");
			params_register.put("email", et_email.getText().toString());
			// Only the MD5 hash of the password is sent, never the typed text.
			params_register.put("password", MD5Util.getMD5String(et_password.getText().toString()));
			params_register.put("mid", "");
			params_register.put("screenname", et_name.getText().toString());
			params_register.put("userid", InitHelper.getInstance().get(InitHelper.USERID) );
			params_register.put("gender", "m");
			params_register.put("topicid", InitHelper.getInstance().get(InitHelper.TOPICID) );
			Task task = new Task(new InterfaceHandler() {
				@Override
				public void handMsg(Object... objs) {
					String result=objs[0].toString();
					JsonObject object = new JsonParseUtils(result).getJsonObject();
					// Only code "200" counts as success. The message field then holds a JSON
					// string with the profile, which is parsed a second time to get mid.
					if(object.has("code")&&object.get("code").getAsString().equals("200")){
						String message=object.get("message").getAsString();
						InitHelper.getInstance().put(InitHelper.PROFILESTRING, object.get("message").getAsString());
						InitHelper.getInstance().put(InitHelper.MID, new JsonParseUtils(message).getJsonObject().get("mid").getAsString() );
						// The profile and mid are stored before this check, so they persist even
						// if the fragment has already left its activity.
						if (getActivity() == null)
							return;
						Intent intent_service = new Intent(getActivity(),ChatService.class);
						getActivity().startService(intent_service);
						Intent intent=new Intent(getActivity(),ModifyProfileFragment.class);
						intent.putExtra("status", "wanshan");
						//add point
						new PointHandler(getActivity()).addPoint(PointType.REGISTER_ACCOUNT,false, true);
						//执行跳转
						startActivity(intent);
						// Finishing the host after the launch means back does not return to the
						// form.
						getActivity().finish();
					}else if(object.has("code")&&!object.get("code").getAsString().equals("200")){
						Toast.makeText(getActivity(), object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), "注册失败,请检查网络后重试!", Toast.LENGTH_SHORT).show();
					}
				}
			}, Urls.postRegister(), params_register,Task.TYPE_POST_DATA_PARAMS,MyDialog.getInstance().getDialog(getActivity(),"注册中..."));
			MyHandler.putTask(task);
		}
	}
}
