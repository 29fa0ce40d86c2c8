/*
 * Offers three ways into an account: registration and email login are pushed as fragments onto the
 * host LoginFragmentActivity's back stack, and Weibo login starts OauthXLActivity for a result.
 * Any activity result the host passes to the callback registered in onCreate starts
 * ModifyProfileFragment with status "wanshan" and finishes the host.
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.push_sns.OauthXLActivity;
import com.telvafen.main.LoginFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;

public class UserRegistrationLoginFragment extends Fragment implements View.OnClickListener {
	TextView tv_login, tv_login_email, tv_login_weibo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LoginFragmentActivity)getActivity()).addActivityResultCallback(new LoginFragmentActivity.ActivityResultCallback() {
			
			@Override
			public void activityResultBack(int req, int resultcode, Intent intent) {
				// Request and result codes are not checked, so every delivered result leads here.
				Intent mIntent = new Intent(getActivity(), ModifyProfileFragment.class);
				mIntent.putExtra("status", "wanshan");
				startActivity(mIntent);
				getActivity().finish();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_login_registration, null);
		init(view);
		return view;
	}

	protected void init(View view) {
		// tv_login is bound to the registration view, so its click reaches toRegistration.
		tv_login = (TextView) view.findViewById(R.id.tv_registration);
		tv_login_email = (TextView) view.findViewById(R.id.tv_email_login);
		tv_login_weibo = (TextView) view.findViewById(R.id.tv_weibo_login);
		tv_login.setOnClickListener(this);
		tv_login_email.setOnClickListener(this);
		tv_login_weibo.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_registration) {
			toRegistration();
		} else if (view.getId() == R.id.tv_weibo_login) {
			toWeibo();
		} else if (view.getId() == R.id.tv_email_login) {
			toLogin();
		}
	}

	protected void toRegistration() {
		RegistrationFragment registrationFragment = new RegistrationFragment();
		((LoginFragmentActivity)getActivity()).addFragmentBackstack(registrationFragment, "registration");
	}

	/**
	 * An empty userid is set to "1" in InitHelper before the OAuth activity starts, and an
	 * existing one is kept; the activity is started with request code 100.
	 */
	protected void toWeibo() {
		if (InitHelper.getInstance().getUserid().equals(""))
			InitHelper.getInstance().put(InitHelper.USERID, "1");
		Intent intent = new Intent(getActivity(), OauthXLActivity.class);
		startActivityForResult(intent, 100);
	}

	protected void toLogin() {
		LoginFragment loginFragment = new LoginFragment();
		((LoginFragmentActivity)getActivity()).addFragmentBackstack(loginFragment, "login");
	}
}
