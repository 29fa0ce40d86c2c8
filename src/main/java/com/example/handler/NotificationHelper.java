/*
 * Posts a notification that opens intent_target with the given extras when tapped. pushid serves
 * as both the notification id and the PendingIntent request code, so repeating a pushid updates
 * the earlier notification rather than adding another.
 */
package com.example.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telvafen.main.R;

public class NotificationHelper {

	Context context;

	public NotificationHelper(Context _context) {
		context = _context;
	}

	public void showNotify(String title, String content, Bundle extras,
			int pushid, Intent intent_target) {
		NotificationManager nmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// NEW_TASK lets the activity start from a non-Activity context. CLEAR_TOP brings an
		// existing instance of the target forward.
		intent_target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The caller's intent is changed in place.
		intent_target.putExtras(extras);
		// Request code pushid with FLAG_UPDATE_CURRENT gives each pushid its own PendingIntent,
		// so the latest extras replace older ones only for the same pushid.
		PendingIntent p_intent = PendingIntent.getActivity(context, pushid,
				intent_target, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setTicker(content).setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(p_intent).setContentTitle(title)
				.setContentText(content).setAutoCancel(true);
		nmanager.notify(pushid, builder.build());
	}

}
