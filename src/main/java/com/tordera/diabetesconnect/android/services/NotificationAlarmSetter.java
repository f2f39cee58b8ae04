/*
 * Schedules reminder alarms for every notification row not marked deleted, but only while a valid
 * subscription exists. It fires on whatever broadcast it is registered for. Each row is copied
 * into a NotificationData and passed to NotificationService.setNotificationAlarm, which picks the
 * trigger time and repeat interval.
 */
package com.tordera.diabetesconnect.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

public class NotificationAlarmSetter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (SubscriptionHandler.hasValidSubscription(context))
		{
			// Rows whose client_deleted_utc_millis is set are treated as deleted and skipped. An
			// empty result skips the loop, and the cursor is still closed afterwards.
			Cursor c = context.getContentResolver().query(Notification.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), null, null);
			if (c.moveToFirst()) {
				do {
					addNotificationAlarm(c, context);
					
				} while (c.moveToNext());
			}
			c.close();
		}	
	}
	
	
	private void addNotificationAlarm(Cursor cursor, Context mContext){
		
		int idxID = cursor.getColumnIndex("_id");
		int idxType = cursor.getColumnIndex("type");
		int idxText = cursor.getColumnIndex("notification_text");
		int idxTime = cursor.getColumnIndex("time");
		int idxInterval = cursor.getColumnIndex("interval");
		int idxWeekday = cursor.getColumnIndex("weekday");
		int idxDayMonth = cursor.getColumnIndex("day_of_month");
		
		Notification notification = new Notification();		
		Notification.NotificationData notificationData = notification.new NotificationData();
		
		notificationData.id = cursor.getInt(idxID);
		notificationData.type = cursor.getInt(idxType);
		notificationData.text = cursor.getString(idxText);
		notificationData.timeValue= cursor.getLong(idxTime);
		notificationData.intervalValue = cursor.getInt(idxInterval);
		notificationData.weekdayValue = cursor.getInt(idxWeekday);
		// A null day_of_month stays null, so setNotificationAlarm adds no day-of-month extra. A
		// fired alarm without that extra is not re-armed by NotificationService.onReceive.
		notificationData.dayMonthValue = cursor.isNull(idxDayMonth) ? null : cursor.getInt(idxDayMonth);
		// Packs the repeating type into the id: row 5 becomes 2 << 16 | 5 = 131077.
		// setNotificationAlarm applies the same encoding again, and because OR with the same bits
		// changes nothing, the id stays 131077.
		notificationData.id = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, notificationData.id);
		NotificationService.setNotificationAlarm(notificationData, mContext);	
	
	}

}
