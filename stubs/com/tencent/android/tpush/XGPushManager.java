// Stand-in for the Tencent XG push SDK (not served by any registry): local registration, pushes arrive as broadcasts.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
	/** Extras title, content, custom_content → XGPushBaseReceiver.onTextMessage. */
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	/** Extras token (and optional int errorCode) → XGPushBaseReceiver.onRegisterResult. */
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	/** Answers with this install's device token and tells the app's receiver, as the SDK does. */
	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences sp = context.getSharedPreferences("xgpush_stub", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		if (callback != null) {
			callback.onSuccess(token, 0);
		}
		context.sendBroadcast(new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName())
				.putExtra("token", token));
	}

	public static int getServiceStatus(Context context) {
		return 1;
	}

	public static void startPushService(Context context) {
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityStoped(Activity activity) {
	}
}
