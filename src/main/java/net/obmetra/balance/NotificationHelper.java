/*
 * Posts one ongoing notification for a connected sensor and updates its battery icon and text.
 * show builds and keeps a notification builder. progressUpdate changes that same builder's icon
 * and text and posts it again, and hide cancels the notification. All three use the fixed
 * NOTIFICATION_ID, so each post replaces the previous one. progressUpdate changes nothing until
 * show has run.
 */
package net.obmetra.balance;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jakewharton.notificationcompat2.NotificationCompat2;

public class NotificationHelper {

	private NotificationCompat2.Builder builder;
	
	private static final int NOTIFICATION_ID = 1;
	protected Context context;
	protected NotificationManager notificationManager;
	
	protected String battery;
	protected String statBatteryIconsName;
	int statBatteryIconsCount;
	
	public void show(SensorDescriptor sd, String data) {
		builder = createNotification(sd, data);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	private NotificationCompat2.Builder createNotification(SensorDescriptor sd, String data) {
		String packageName = context.getApplicationContext().getPackageName();
		int notificationIcon = context.getResources().getIdentifier("stat_battery1", "drawable", packageName);
		return new NotificationCompat2.Builder(context).setSmallIcon(notificationIcon)
			.setTicker(context.getText(R.string.sensor_connected))
			.setContentTitle(data)
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
	}
	
	/**
	 * Rejects levels outside 0..1, and NaN as well, since every comparison with NaN is false. For
	 * example, with 5 icons and a level of 0.6: 4 * 0.4 + 1 = 2.6, which truncates to icon 2, and
	 * the text shows 60%. A missing drawable, for which getIdentifier returns 0, is logged and
	 * leaves the notification as it was.
	 */
	public void progressUpdate(float batteryLevel) {
		if (!(0 <= batteryLevel && batteryLevel <= 1))
			throw new IllegalArgumentException("Wrong percentage was given of the battery: " + batteryLevel);
		// a full battery maps to icon 1, an empty one to the last icon
		int statBatteryIconIndex = (int) ((statBatteryIconsCount - 1) * (1 - batteryLevel) + 1);
		String statBatteryIconName = statBatteryIconsName + statBatteryIconIndex;
		String packageName = context.getApplicationContext().getPackageName();
		int notificationIcon = context.getResources().getIdentifier(statBatteryIconName, "drawable", packageName);
		if (notificationIcon == 0) {
			Log.e(getClass().getSimpleName(), "Can't find drawable identifier " + statBatteryIconName);
			return;
		}
		String batteryAppend = battery + ": " + (int)(100 * batteryLevel) + "%";
		if(builder == null)
			return;
		builder.setSmallIcon(notificationIcon)
			.setContentText(batteryAppend);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public void hide() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
}
