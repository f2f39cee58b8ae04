/*
 * Uploads locally changed notification schedules to the server's "notifications" path and then
 * marks them as synced. getRequestContent moves dirty notification rows into the sync-in-progress
 * state. It maps each one to a VONotification with its text, type, time, zone and interval fields,
 * and returns the serialized list. processResponse stores the server ids, clears the flags and
 * notifies only the notification URI.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VONotification;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Notification;

import java.io.InputStream;

public class PostNotificationsLogic extends AbstractPostLogic<PostNotificationsResponse> {

	public PostNotificationsLogic(Context context) {
		super(context);
	}	
	
	@Override
	protected PostNotificationsResponse createResponseObject() {
		return new PostNotificationsResponse();
	}
	
	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();			
		// With a base URL ending in /api, the result ends in /api/notifications.
		builder.appendPath("notifications");
		return builder.build().toString();
	}
	
	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// Must run before the cursor below, because that query selects rows by the dirty and
		// sync-in-progress state.
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db, "notification");
		
		GenericVOPostList<VONotification> vo = new GenericVOPostList<VONotification>(context);
		Cursor cursorModified = AbstractSyncableEntity.getCursorDirtyAndSyncInProgress(db, "notification");
		while (cursorModified.moveToNext()) {
			VONotification voNotification = new VONotification();		
			// Uses the plain syncable mapping, not the user-definable one used for insulin and
			// medications, and then adds the notification-specific columns.
			AbstractSyncableEntity.cursorToVo(voNotification, cursorModified);			
			voNotification.setNotificationText(cursorModified.getString(cursorModified.getColumnIndex("notification_text")));
			voNotification.setNotificationType(cursorModified.getInt(cursorModified.getColumnIndex("type")));
			// The time is sent as a long, and the zone from the column after it is sent
			// separately.
			voNotification.setNotificationTime(cursorModified.getLong(cursorModified.getColumnIndex("time")));
			voNotification.setTimezone(cursorModified.getString(cursorModified.getColumnIndex("timezone")));
			voNotification.setNotificationInterval(cursorModified.getInt(cursorModified.getColumnIndex("interval")));
			voNotification.setIntervalWeekday(cursorModified.getInt(cursorModified.getColumnIndex("weekday")));
			// The null check comes first, so a row without a day of month sends null rather than a
			// number read from a null column.
			voNotification.setIntervalDayMonth(cursorModified.isNull(cursorModified.getColumnIndex("day_of_month")) ? null : cursorModified.getInt(cursorModified.getColumnIndex("day_of_month")));
			// The unique identifier column uses a camel-case name, unlike the other columns read
			// here.
			voNotification.setNotificationUniqueIdentifier(cursorModified.getString(cursorModified.getColumnIndex("notificationUniqueIdentifier")));
			vo.getList().add(voNotification);
		}
		cursorModified.close();
		
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}
		
	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		VOPostListResponse vo = streamToObject(inputStream, VOPostListResponse.class);
		AbstractSyncableEntity.idServerToLocalDb(db, vo, "notification");
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db, "notification");
		// Only the notification URI is notified, because no diary data changed.
		context.getContentResolver().notifyChange(Notification.CONTENT_URI, null);
	}		
}
