/*
 * Posts one notification that opens intent_target with the given extras when tapped; pushid is
 * also the notification id, so a later call with the same pushid replaces the one shown.
 */
package com.solbefen.handler;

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
		this.context = _context;
	}

	public void showNotify(String title, String content, Bundle extras, int pushid, Intent intent_target) {
		NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The main action and launcher category make the tap act like a launcher start of the
		// target.
		intent_target.setAction(Intent.ACTION_MAIN);
		intent_target.addCategory(Intent.CATEGORY_LAUNCHER);
		intent_target.putExtras(extras);
		// Request code pushid with FLAG_UPDATE_CURRENT gives each pushid its own PendingIntent,
		// so the latest extras replace older ones only for the same pushid.
		PendingIntent p_intent = PendingIntent.getActivity(context, pushid, intent_target, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setTicker(content)
				.setDefaults(-1)
				.setContentIntent(p_intent)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true);
		nmanager.notify(pushid, builder.getNotification());
	}
}
