/*
 * Shows reminder notifications when their alarms fire, and schedules, cancels and checks those
 * alarms. Each notification id packs a type in its upper 16 bits and a row id in its lower bits.
 * onReceive decodes the type to handle either an entry reminder, whose database fields it clears,
 * or a repeating reminder. setNotificationAlarm registers a broadcast PendingIntent aimed at this
 * class and keyed by the packed id. disableAllNotifications and checkActiveNotifications rebuild
 * that same PendingIntent to cancel or find it. Monthly alarms are one-shot, and onReceive re-arms
 * them each time they fire.
 */
package com.tordera.diabetesconnect.android.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.EntryNotification;
import com.tordera.diabetesconnect.android.provider.Notification;

import java.util.Calendar;
import java.util.List;

/**
 * Broadcast receiver that shows entry and repeating notifications and schedules their alarms.
 */
public class NotificationService extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    public static final String NOTIFICATION_SUBTYPE = "NOTIFICATION_SUBTYPE";
    /**
     * Only present when the notification row has a day_of_month value, which marks it as monthly
     * and makes onReceive re-arm the alarm.
     */
    public static final String NOTIFICATION_DAY_OF_MONTH = "NOTIFICATION_DAY_OF_MONTH";

    /**
     * Type codes placed in the upper 16 bits of a notification id by generateNotificationId and
     * read back by getNotificationType.
     */
    public static final Integer NOTIFICATION_TYPE_ENTRY = 1;
    public static final Integer NOTIFICATION_TYPE_REPEATING = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing extra yields -1, and -1 >> 16 is still -1, which matches neither type branch,
        // so nothing is shown.
        Integer notificationID = intent.getIntExtra(NOTIFICATION_ID, -1);

        if (getNotificationType(notificationID) == NOTIFICATION_TYPE_ENTRY) {

            Integer notificationSubType = intent.getIntExtra(NOTIFICATION_SUBTYPE, -1);

            Integer entryID = intent.getIntExtra("ENTRY_ID", -1);

            // The entry row's reminder columns are cleared as soon as the alarm fires, before the
            // notification is built.
            deleteEntryNotificationFromDB(entryID, context);

            //Flag to check, if a Diabetes Connect activity is set to foreground (taskFlag = true)
            boolean taskFlag = false;

            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first task is inspected, to decide whether the app is in the foreground and
            // an extra toast should be shown; with no task the app is not in front.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

            // Compares the package of the top activity in the most recent task with this app's
            // package, ignoring case.
            if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(context.getApplicationContext().getPackageName().toString())) {
                taskFlag = true;
            }

            PendingIntent contentIntent = null;

            // With a stored username, a tap opens MainActivity carrying the id and subtype.
            // Otherwise the PendingIntent wraps an empty Intent with no target or extras.
            if (!Username.isEmpty(context, "username")) {
                Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra(NOTIFICATION_ID, notificationID);
                notificationIntent.putExtra(FROM_NOTIFICATION, true);
                notificationIntent.putExtra(NOTIFICATION_SUBTYPE, notificationSubType);
                
                // The request code is the packed id, and FLAG_CANCEL_CURRENT replaces any earlier
                // PendingIntent for it, so the extras always belong to this firing.
                contentIntent = PendingIntent.getActivity(
                        context.getApplicationContext(),
                        notificationID,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            } 
            else {
            	contentIntent = PendingIntent.getActivity(
                        context.getApplicationContext(),
                        notificationID,
                        new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(EntryNotification.getName(notificationSubType, context))
                    .setSmallIcon(R.drawable.app_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                    .setSound(notificationSound)
                    .setAutoCancel(true);

            notifyBuilder.setContentIntent(contentIntent);
            // Posting with the packed id replaces any notification already shown under the same
            // id.
            notificationManager.notify(notificationID, notifyBuilder.build());

            if (taskFlag) {
                // The in-app toast appears only while the app is in front, alongside the system
                // notification.
                getNotificationToast(notificationSubType, EntryNotification.getToastMessage(notificationSubType, context), context).show();
            }
        } else if (getNotificationType(notificationID) == NOTIFICATION_TYPE_REPEATING) {
        	Integer notificationSubType = intent.getIntExtra(NOTIFICATION_SUBTYPE, -1);
        	String notificationText = intent.getStringExtra("NOTIFICATION_TEXT");
        	Integer notificationDayOfMonth = intent.getIntExtra(NOTIFICATION_DAY_OF_MONTH, -1);

        	// Only monthly alarms carry this extra. Daily and weekly alarms repeat through
        	// setRepeating and need no re-arming here.
        	if (notificationDayOfMonth != -1) {
        	Calendar now = Calendar.getInstance();


                now.setTimeInMillis(System.currentTimeMillis());
                // Counts from the moment the alarm fires, keeping that time of day, and moves one
                // month ahead before setting the day. For example, firing on 31 January with the
                // last-day setting: adding a month gives the end of February, and the day is then
                // set to February's actual maximum, 28 or 29.
                now.add(Calendar.MONTH, 1);
                if (notificationDayOfMonth == Notification.Month.ANFANG) {
                    // first day of next month
                    now.set(Calendar.DAY_OF_MONTH, 1);
                } else if (notificationDayOfMonth == Notification.Month.MITTE) {
                    // 15th day of next month
                    now.set(Calendar.DAY_OF_MONTH, 15);
                } else {
                    // last day of month
                    now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                // add next call for next month if necessary


                AlarmManager mgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                // Reuses the received intent, extras included, under the same request code with
                // FLAG_UPDATE_CURRENT. The next firing therefore arrives with the same id,
                // subtype, text and day of month.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // set for next month again
                mgr.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);

        		
            }
            
        	//Flag to check, if a Diabetes Connect activity is set to foreground (taskFlag = true)
            boolean taskFlag = false;

            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

            if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(context.getApplicationContext().getPackageName().toString())) {
               
            	taskFlag = true;
            }
            
        	// Unlike the entry branch, this always targets MainActivity and also passes the stored
        	// reminder text.
        	Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(NOTIFICATION_ID, notificationID);
            notificationIntent.putExtra(FROM_NOTIFICATION, true);
            notificationIntent.putExtra(NOTIFICATION_SUBTYPE, notificationSubType);
            notificationIntent.putExtra("NOTIFICATION_TEXT", notificationText);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(Notification.Type.getName(notificationSubType, context))
                    .setSmallIcon(R.drawable.app_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                    .setSound(notificationSound)
                    .setAutoCancel(true);

            notifyBuilder.setContentIntent(contentIntent);
            notificationManager.notify(notificationID, notifyBuilder.build());

            if (taskFlag) {
            	// The toast shows the user's stored reminder text rather than a message built from
            	// the subtype.
            	getNotificationToast(notificationSubType, notificationText, context).show();
            }	
		}
    }

    /**
     * Sets notification_type and notification_time to null on the eintrag row with the given _id.
     * Any exception is logged to Crashlytics and swallowed, so onReceive goes on to show the
     * notification.
     */
    private void deleteEntryNotificationFromDB(int entryID, Context context) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            // setTransactionSuccessful is reached only if the update does not throw. Otherwise
            // endTransaction rolls the change back.
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.putNull("notification_type");
                cv.putNull("notification_time");
                db.update("eintrag", cv, String.format("%s=?", "_id"), new String[]{Long.toString(entryID)});

                db.setTransactionSuccessful();
            } finally {
                // endTransaction and close run on success and on an exception, before the logging.
                db.endTransaction();
                dbHelper.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Example: type 2 with id 5 gives 131072 | 5 = 131077. An id must stay below 65536, or its
     * bits overlap the type and change what getNotificationType returns.
     */
    public static Integer generateNotificationId(int type, int id){
        //type goes into the upper 16 bits, id stays in the lower 16 bits
        return (type << 16 | id);
    }

    /**
     * The arithmetic shift drops the low 16 bits: 131077 gives 2, and -1 gives -1.
     */
    public static Integer getNotificationType(int notificationID){
        return (notificationID >> 16);

    }

    public static void setNotificationAlarm(Notification.NotificationData notificationData, Context mContext){
    	Log.d("NotificationService", "setNotificationAlarm");
    	
    	// An id already encoded with type 2 comes out unchanged, because OR-ing the same bits
    	// again has no effect.
    	notificationData.id = generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, notificationData.id);
    	
    	AlarmManager mAlarmManager = (AlarmManager)mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

    	// An explicit intent with no action. Since PendingIntent matching ignores extras,
    	// disableAllNotifications and checkActiveNotifications match it by building the same
    	// intent with the same request code.
    	Intent intent = new Intent(mContext.getApplicationContext(), NotificationService.class);
    	
    	intent.putExtra(NotificationService.NOTIFICATION_ID, notificationData.id);
    	intent.putExtra(NotificationService.NOTIFICATION_SUBTYPE, notificationData.type);
    	intent.putExtra("NOTIFICATION_TEXT", notificationData.text);

    	// The extra is added only when a day of month is set. onReceive uses its presence to
    	// schedule the next monthly firing.
    	if (notificationData.dayMonthValue != null) {
        	intent.putExtra(NOTIFICATION_DAY_OF_MONTH, notificationData.dayMonthValue);	
		}
    	
    	// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for this id.
    	// Setting an alarm with that PendingIntent then replaces any earlier alarm for the same
    	// row.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), notificationData.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(notificationData.timeValue);
        
    	// Builds today's date at the stored hour and minute, with seconds set to zero. Only the
    	// hour and minute of timeValue are used; its date is ignored.
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        

        
        // interval: 0 = daily, 1 = weekly, 2 = monthly
        switch (notificationData.intervalValue) {
		case Notification.Interval.TAEGLICH:
        	// Example: stored 08:00, now 09:30, so the first alarm is tomorrow at 08:00 and then
        	// every 24 hours. A time equal to now also counts as passed.
        	if (now.before(calendar)) {
        		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
        				AlarmManager.INTERVAL_DAY, pendingIntent);
        	} else { 
        		calendar.add(Calendar.DAY_OF_WEEK, 1);
        		 mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
        				 AlarmManager.INTERVAL_DAY, pendingIntent);
        	} 
			break;
	
		case Notification.Interval.WOECHENTLICH:
			// Setting DAY_OF_WEEK moves within the current calendar week. If that moment has
			// passed, adding one week shifts it 7 days later, and the alarm then repeats every 7
			// days.
			calendar.set(Calendar.DAY_OF_WEEK, Notification.Weekday.getCalendarValue(notificationData.weekdayValue));
        	if (now.before(calendar)) {
        		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                       AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        	} else { 
        		calendar.add(Calendar.WEEK_OF_MONTH, 1);
        		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                       AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        	} 
			break;
		case Notification.Interval.MONATLICH:
			// day of month: 0 = first day, 1 = 15th, 2 = last day
			if (notificationData.dayMonthValue == Notification.Month.ANFANG) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				if (now.after(calendar)) {
					calendar.add(Calendar.MONTH, 1);
				}	
			}
			if (notificationData.dayMonthValue == Notification.Month.MITTE) {
				calendar.set(Calendar.DAY_OF_MONTH, 15);
				if (now.after(calendar)) {
					calendar.add(Calendar.MONTH, 1);
				}		
			}
			if (notificationData.dayMonthValue == Notification.Month.ENDE) {
	        
	        	// Taken from the current month, for example 30 in April; after the +1 month move
	        	// it is read again, so May gives 31.
	        	calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	
	        	if (now.after(calendar)) {
	        		calendar.add(Calendar.MONTH, 1);
	        		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	        	} 
			} 
			// A one-shot alarm is used because months differ in length. onReceive schedules the
			// next one from the day-of-month extra.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent); 		

			break;
			// Any other interval value schedules nothing.
			default:
		}
        
    }
    
    /**
     * Returns a toast that has not been shown yet. It inflates custom_toast, fills the text, takes
     * the image from Notification.Type.getImage for the subtype, and centres it with long
     * duration.
     */
    Toast getNotificationToast(Integer notificationSubType, String notificationText, Context mContext) {
    	Toast theToast = null;
    	View toastLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast, null);

        ImageView image = (ImageView) toastLayout.findViewById(R.id.toast_img);
        TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
        
        text.setText(notificationText);
        image.setImageDrawable(mContext.getResources().getDrawable(Notification.Type.getImage(notificationSubType)));

        theToast = new Toast(mContext.getApplicationContext());
        theToast.setGravity(Gravity.CENTER, 0, 0);
        theToast.setDuration(Toast.LENGTH_LONG);
        theToast.setView(toastLayout);
        
        return theToast;
	}
  
    
    /**
     * For each non-deleted row, rebuilds the PendingIntent that setNotificationAlarm registered.
     * Cancelling it in AlarmManager removes the alarm, and cancelling the PendingIntent itself
     * means checkActiveNotifications no longer finds it.
     */
    public static void disableAllNotifications(Context mContext){
		
    	
    	
		Cursor c = mContext.getApplicationContext().getContentResolver().query(Notification.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), null, null);

    	if (c.moveToFirst()) {
    		do {
    			Intent intentToStop = new Intent(mContext.getApplicationContext(), NotificationService.class);
    			int notificationID = NotificationService.generateNotificationId(NOTIFICATION_TYPE_REPEATING, c.getInt(c.getColumnIndex("_id")));

    			// FLAG_UPDATE_CURRENT returns the existing PendingIntent, or creates one when none
    			// exists, so the cancel calls always have a target.
    			PendingIntent pendingIntentToStop = PendingIntent.getBroadcast(mContext.getApplicationContext(), notificationID, intentToStop, PendingIntent.FLAG_UPDATE_CURRENT);
    			AlarmManager alarmManagerToStop = (AlarmManager) mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    			alarmManagerToStop.cancel(pendingIntentToStop);
    			pendingIntentToStop.cancel();


    		} while (c.moveToNext());
    	}
    	c.close();
    }
    
   
    /**
     * Reschedules every non-deleted row through setNotificationAlarm. Each call replaces that
     * row's existing alarm rather than adding a second one.
     */
    public static void enableAllNotifications(Context mContext){
    	Cursor c = mContext.getApplicationContext().getContentResolver().query(Notification.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), null, null);
    	
    	if (c.moveToFirst()) {
			do {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);

				Notification.NotificationData notification = Notification.contentValueToNotificationData(cv);
				setNotificationAlarm(notification, mContext);
				
			} while (c.moveToNext());
		}
    	c.close();
    	
	}
    
    
    /**
     * Returns true once any non-deleted row still has a live PendingIntent, which happens after
     * setNotificationAlarm and until disableAllNotifications cancels it.
     */
    public static boolean checkActiveNotifications(Context context) {
		
    	Cursor c = context.getApplicationContext().getContentResolver().query(Notification.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), null, null);
		
    	
    	if (c.moveToFirst()) {
    		do {
    			
    			Intent intent = new Intent(context.getApplicationContext(), NotificationService.class);
    			int notificationID = NotificationService.generateNotificationId(NOTIFICATION_TYPE_REPEATING, c.getInt(c.getColumnIndex("_id")));

    			// FLAG_NO_CREATE returns null instead of creating one, so this only detects
    			// existing PendingIntents.
    			PendingIntent pend = PendingIntent.getBroadcast(context.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_NO_CREATE);

    		    if(pend != null) {
    		        // The cursor is closed on the early return as well as after the loop.
    		        c.close();
    		    	return true;
    		    }
    		    
    		} while (c.moveToNext());
    	}
    	c.close();
		return false;
	}
   
}
