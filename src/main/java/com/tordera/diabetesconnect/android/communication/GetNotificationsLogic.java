/*
 * Pulls notification changes made since the stored sync time and mirrors them into the local
 * notification table, matching rows by server id. processResponse streams the JSON object against
 * the given database: it inserts or updates each entry of "list" and deletes each server id in
 * "listDeleted". A deleted notification has its alarm cancelled at once, while alarms for live
 * ones are only collected in alarmsToSet. afterCommitSuccess then saves currentSync as the next
 * sync point, schedules the collected alarms and notifies observers of the notification content
 * URI.
 */
package com.tordera.diabetesconnect.android.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.tordera.diabetesconnect.android.communication.vo.VONotification;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetNotifications;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetNotificationsLogic extends AbstractGetLogic<GetNotificationsResponse> {

	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Carries the response's currentSync from parsing to afterCommitSuccess; it is assigned only
	 * when that field appears in the response.
	 */
	private Long currentSync;

	/**
	 * Alarms waiting to be scheduled in afterCommitSuccess; cleared before each parse and after
	 * scheduling, so entries from a parse that never reached afterCommitSuccess are dropped.
	 */
	private final List<Notification.NotificationData> alarmsToSet = new ArrayList<Notification.NotificationData>();

	public GetNotificationsLogic(Context context) {
		super(context);
	}

	@Override
	protected GetNotificationsResponse createResponseObject() {
		return new GetNotificationsResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("notifications");
		appendDeviceId(builder);
		// lastSync is sent only when a previous sync time is stored, e.g. a stored 1000 adds
		// lastSync=1000 to the notifications path with the device id.
		Long lastSync = LastSyncGetNotifications.getInstance().get(context);
		if (lastSync != null) {
			builder.appendQueryParameter("lastSync", Long.toString(lastSync));
		}
		return builder.build().toString();
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		alarmsToSet.clear();
		{
			MappingJsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(inputStream);

			// Steps onto the opening START_OBJECT; the loop then reads one field name per pass
			// until the matching END_OBJECT.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				// Moves from the field name to its value, so getLongValue, the array loops and
				// skipChildren each start on the value token.
				jp.nextToken();
				if ("currentSync".equals(fieldname)) {
					currentSync = jp.getLongValue();
				} else if ("list".equals(fieldname)) {
					// Each nextToken lands on an element's START_OBJECT, and readValueAs consumes
					// the whole element, so the next call reaches the following element or
					// END_ARRAY.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						VONotification vo = jp.readValueAs(VONotification.class);
						readNotification(vo, db);
					}
				} else if ("listDeleted".equals(fieldname)) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Elements of listDeleted are bare numeric server ids, not objects.
						deleteNotification(jp.getLongValue(), db);
					}
				} else {
					// ignore this field
					jp.skipChildren();
				}
			}
			jp.close();
		}
	}

	@Override
	protected void afterCommitSuccess() throws Exception {
		// The sync point advances only here, so a run that does not reach this method requests the
		// same range again next time.
		LastSyncGetNotifications.getInstance().set(context, currentSync);
		for (Notification.NotificationData notificationData : alarmsToSet) {
			NotificationService.setNotificationAlarm(notificationData, context);
		}
		alarmsToSet.clear();
		// Lets observers of the notification URI reload after the changes.
		context.getContentResolver().notifyChange(Notification.CONTENT_URI, null);
	}

	/**
	 * Inserts or updates one notification by its server id, then queues its alarm for after the
	 * commit when it is not marked deleted, or cancels it when it is.
	 */
	private void readNotification(VONotification vo, SQLiteDatabase db) throws IOException {
		ContentValues cv = vo.toContentValues();
		// A row found by server id means update; none means insert.
		Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "notification", vo.getIdServer());
		try {
			// Alarm data is built from the same values that are written; its id is then set to the
			// local row id in both branches, because alarms are keyed by the local id, not the
			// server id.
			Notification.NotificationData notificationData = Notification.contentValueToNotificationData(cv);

			if (cursor.moveToFirst()) {
				Log.d(LOG_TAG, String.format("UPDATE Notification"));

				Long id = AbstractEntity.getId(cursor);

				AbstractSyncableEntity.update("notification", cv, id, vo.getClientModifiedUtcMillis(), db);
				notificationData.id = id.intValue();

			} else {
				Log.d(LOG_TAG, String.format("INSERT Notification"));
				AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cv);

				// insertOrThrow throws on failure, which aborts the rest of the parse.
				Long id = db.insertOrThrow("notification", null, cv);
				notificationData.id = id.intValue();
			}
			// A null client_deleted_utc_millis marks a live notification; a set value keeps the
			// row stored but cancels its alarm.
			if (cv.getAsInteger("client_deleted_utc_millis") == null) {

				if (SubscriptionHandler.hasValidSubscription(context)) {
					// Setting up alarm manager after the commit succeeds
					alarmsToSet.add(notificationData);
				}
				// else the notification is stored but not scheduled
			} else {
				// Cancel Alarm Manager and the notification
				Intent intentToStop = new Intent(context.getApplicationContext(), NotificationService.class);
				// AlarmManager.cancel finds only an alarm whose PendingIntent has an equal intent
				// and the same request code, derived here from the repeating type and the local
				// id.
				int notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, notificationData.id);
				PendingIntent pendingIntentToStop = PendingIntent.getBroadcast(context.getApplicationContext(), notificationID, intentToStop, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntentToStop);
			}
		} finally {
			// Closed in finally so the cursor is released even when the update or insert throws.
			cursor.close();
		}

	}

	/**
	 * Deletes the local row for a server id and cancels its repeating alarm; an id with no local
	 * row is ignored.
	 */
	private void deleteNotification(long idServer, SQLiteDatabase db) {
		Log.d(LOG_TAG, String.format("delete Notification mit idServer: %d", idServer));
		Cursor c = Eintrag.findByIdServer(db, "notification", idServer);

		// On a freshly opened cursor moveToNext behaves like moveToFirst.
		if (c.moveToNext()) {
			Long id = Notification.getId(c);
			// Deletes by the local _ID found above, not by the server id.
			db.delete("notification", String.format("%s=?", BaseColumns._ID), new String[] { Long.toString(id) });

			// Cancel Alarm Manager and the notification
			Intent intentToStop = new Intent(context.getApplicationContext(), NotificationService.class);
			int notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, id.intValue());
			PendingIntent pendingIntentToStop = PendingIntent.getBroadcast(context.getApplicationContext(), notificationID, intentToStop, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntentToStop);
		}

		c.close();
	}

}
