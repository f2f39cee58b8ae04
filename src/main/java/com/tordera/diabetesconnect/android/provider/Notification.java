/*
 * Defines the reminder table and the logic that turns a stored reminder into something shown to
 * the user. Rows hold a text, a type code, a time, an interval code and, depending on the
 * interval, a weekday or day-of-month code; the nested code classes give these integers meaning
 * and map them to icons, strings and Calendar constants. getNextNotificationTime combines the
 * interval, the hour and minute of the stored time and the weekday or day-of-month code into the
 * next due moment after now, formatted for display. contentValueToNotificationData copies a row's
 * ContentValues into a plain holder, and getNotificationDialog builds the alert that offers to
 * open the entry screen.
 */
package com.tordera.diabetesconnect.android.provider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.EintragActivity;

import java.util.Calendar;

public class Notification extends AbstractSyncableEntity {

    public static final String TABLE_NAME = "notification";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);
    
    public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

    // NOTE: update db version/upgrade if anything is changed regarding the table schema.
    public static void createTable(SQLiteDatabase db) {
        // weekday and day_of_month are the only nullable reminder columns, and only the weekly and
        // monthly branches of getNextNotificationTime read them. time is read as epoch
        // milliseconds, of which only the hour and minute are used when scheduling.
        String sqlCreate = getStatementCreate(TABLE_NAME, 
                getStatementPrimaryKey() + "," +
                getStatementAbstractSyncable() + "," +
                String.format("\"%s\" STRING NOT NULL,", FieldInfo.NOTIFICATION_TEXT) +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.TYPE) +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.TIME) +
                String.format("\"%s\" STRING NOT NULL,", FieldInfo.TIMEZONE) +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.INTERVAL) +
                String.format("\"%s\" INTEGER,", FieldInfo.WEEKDAY) +
                String.format("\"%s\" INTEGER,", FieldInfo.DAY_OF_MONTH) +
                String.format("\"%s\" STRING NOT NULL", FieldInfo.UNIQUE_IDENTIFIER));
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }
    
    public class FieldInfo extends AbstractSyncableEntity.FieldInfo {
        public static final String NOTIFICATION_TEXT = "notification_text";
        public static final String TYPE = "type";
        public static final String TIME = "time";
        public static final String TIMEZONE = "timezone";
        public static final String INTERVAL = "interval";
        public static final String WEEKDAY = "weekday";
        public static final String DAY_OF_MONTH = "day_of_month";
        public static final String UNIQUE_IDENTIFIER = "notificationUniqueIdentifier";
    }
    
    /**
     * Codes stored in the type column; each one selects the dialog icon and a display name.
     */
    public static abstract class Type {
        public static final int BLUTZUCKER = 0;
        public static final int INSULIN = 1;
        public static final int MEDIKAMENT = 2;
        public static final int EIGENE = 3;
        
        /**
         * Returns the drawable id for a type code, or -1 for a code outside 0 to 3; MEDIKAMENT
         * reuses the medication pill icon.
         */
        public static int getImage(int typ) {
            int typeImg = -1;
            switch (typ) {
            case BLUTZUCKER:
                typeImg = R.drawable.entry_blutzucker;  
                break;
            case INSULIN:
                typeImg = R.drawable.entry_insulin;
                break;
            case MEDIKAMENT:
                typeImg = R.drawable.entry_medikament_pille;
                break;
            case EIGENE:
                typeImg = R.drawable.entry_reminder;
                break;
            }
            return typeImg;
        }

        /**
         * Switching on the Integer unboxes it, so a null argument throws NullPointerException,
         * while an unknown code returns null. EIGENE has no string of its own and reuses the
         * dialog title.
         */
        public static String getName(Integer notificationTyp, Context context) {
            String notificationTypName = null;
            switch (notificationTyp) {
            case BLUTZUCKER:
                notificationTypName = context.getString(R.string.notification_blutzucker);  
                break;
            case INSULIN:
                notificationTypName = context.getString(R.string.notification_insulin);
                break;
            case MEDIKAMENT:
                notificationTypName = context.getString(R.string.notification_medikament);
                break;
            case EIGENE:
                notificationTypName = context.getString(R.string.notification_dialog_title);
                break;
            }
            return notificationTypName;
        }
    }
    
    /**
     * Codes stored in the interval column; getNextNotificationTime switches on them.
     */
    public static abstract class Interval {
        public static final int TAEGLICH = 0;
        public static final int WOECHENTLICH = 1;
        public static final int MONATLICH = 2;
        
        /**
         * Returns the localized interval label, or null for an unknown code; a null argument
         * throws on unboxing.
         */
        public static String getName(Integer interval, Context context) {
            String intervallName = null;
            switch (interval) {
            case TAEGLICH:
                intervallName = context.getString(R.string.notification_text_daily);  
                break;
            case WOECHENTLICH:
                intervallName = context.getString(R.string.notification_text_weekly);  
                break;
            case MONATLICH:
                intervallName = context.getString(R.string.notification_text_monthly);  
                break;
            }
            return intervallName;
        }
    }
    
    /**
     * Weekday values, starting with Monday = 0
     */
    public static abstract class Weekday {
        public static final int MONTAG = 0;
        public static final int DIENSTAG = 1;
        public static final int MITTWOCH = 2;
        public static final int DONNERSTAG = 3;
        public static final int FREITAG = 4;
        public static final int SAMSTAG = 5;
        public static final int SONNTAG = 6;
        
        /**
         * @return calendar value corresponding to the given argument 
         */
        public static int getCalendarValue(int weekdayValue) {
            // These codes differ from Calendar's, where SUNDAY is 1 and MONDAY is 2; for example,
            // SONNTAG (6) maps to Calendar.SUNDAY. Values outside 0 to 6 return -1.
            int retVal = -1;
            switch (weekdayValue) {
            case MONTAG:
                retVal = Calendar.MONDAY;
                break;
            case DIENSTAG:
                retVal = Calendar.TUESDAY;
                break;
            case MITTWOCH:
                retVal = Calendar.WEDNESDAY;
                break;
            case DONNERSTAG:
                retVal = Calendar.THURSDAY;
                break;
            case FREITAG:
                retVal = Calendar.FRIDAY;
                break;
            case SAMSTAG:
                retVal = Calendar.SATURDAY;
                break;
            case SONNTAG:
                retVal = Calendar.SUNDAY;
                break;
            }
            return retVal;
        }
    }
    
    /**
     * Codes stored in day_of_month: getNextNotificationTime reads ANFANG as the month's first day,
     * MITTE as the 15th and ENDE as its last day.
     */
    public static abstract class Month {
        public static final int ANFANG = 0;
        public static final int MITTE = 1;
        public static final int ENDE = 2;
    }
    
    /**
     * Builds the dialog but does not show it; the caller must call show(). The message is the
     * reminder text, a blank line and a fixed hint, and the icon comes from Type.getImage.
     */
    public static AlertDialog getNotificationDialog(Integer notificationType, String text, final Context context) {
        String messageText = text + "\n\n" + context.getString(R.string.notification_dialog_text_eintrag);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.notification_dialog_title))
               .setIcon(Type.getImage(notificationType))
               .setMessage(messageText)
               .setNegativeButton(context.getString(R.string.notification_dialog_button1), 
                   new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The negative button only dismisses the dialog.
                       dialog.cancel();
                       return;
                   }
               })
               .setPositiveButton(context.getString(R.string.notification_dialog_button2), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                    // The positive button starts EintragActivity from the dialog's own context,
                    // with an intent that carries no extras.
                    final Intent intent = new Intent(((Dialog) dialog).getContext(), EintragActivity.class);
                    ((Dialog)dialog).getContext().startActivity(intent);
                   }
               });

       AlertDialog alertDialog = builder.create();
       return alertDialog;
    }
    
    /**
     * Returns the next due time as a display string, or null for an unknown interval. The date
     * always starts at today and only the hour and minute come from notificationTime, so the
     * stored date is ignored. Each branch moves the candidate to the right day and, if that is not
     * strictly after now, advances it by one period.
     */
    public static String getNextNotificationTime(int interval, Long notificationTime, int weekday, int dayofmonth, Context context) {
        
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(System.currentTimeMillis());
        
        Calendar notificationCal = Calendar.getInstance();
        notificationCal.setTimeInMillis(notificationTime);
        
        // Starts from the current moment so the candidate date is today; seconds and milliseconds
        // are zeroed so that only hour and minute count.
        Calendar calendarNotification = Calendar.getInstance();
        calendarNotification.set(Calendar.SECOND, 0);
        calendarNotification.set(Calendar.MILLISECOND, 0);
        
        // hour and minute are taken from the stored notification time
        calendarNotification.set(Calendar.HOUR_OF_DAY, notificationCal.get(Calendar.HOUR_OF_DAY));
        calendarNotification.set(Calendar.MINUTE, notificationCal.get(Calendar.MINUTE));
        
        String nextTime = null;
        
        switch (interval) {
        case Interval.TAEGLICH : 
            // before is strict, so a reminder due exactly now counts as passed. Example: with a
            // stored time of 08:30, a current time of 10:00 gives tomorrow at 08:30, and a current
            // time of 07:00 gives today at 08:30.
            if (currentCal.before(calendarNotification)) {
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
            } else {
                calendarNotification.add(Calendar.DAY_OF_MONTH, 1);
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
            }
            break;
        case Interval.WOECHENTLICH:
            // Setting DAY_OF_WEEK stays within the current calendar week, so the chosen weekday
            // can lie before today; the check below then pushes it one week on.
            calendarNotification.set(Calendar.DAY_OF_WEEK, Weekday.getCalendarValue(weekday));
            if (currentCal.before(calendarNotification)) {
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
            } else {
                // Adding one WEEK_OF_MONTH moves the date forward seven days.
                calendarNotification.add(Calendar.WEEK_OF_MONTH, 1);
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
            }
            break;
        case Interval.MONATLICH:
            // getActualMinimum of DAY_OF_MONTH is 1, the month's first day.
            if(dayofmonth == Month.ANFANG) {
                calendarNotification.set(Calendar.DAY_OF_MONTH, calendarNotification.getActualMinimum(Calendar.DAY_OF_MONTH));
            } else if(dayofmonth == Month.MITTE) {
                calendarNotification.set(Calendar.DAY_OF_MONTH, 15);
            } else if(dayofmonth == Month.ENDE) {
                // The end of the month is handled wholly inside this branch because month lengths
                // differ.
                calendarNotification.set(Calendar.DAY_OF_MONTH, calendarNotification.getActualMaximum(Calendar.DAY_OF_MONTH));
                
                if (currentCal.before(calendarNotification)) {
                    nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
                    // This break leaves the switch and skips the shared check below.
                    break;
                } else {
                    // After a month is added, the day is reset to that month's last day. Starting
                    // from the 30th of a 30-day month, adding a month keeps day 30 even when the
                    // next month has 31, and the reset moves it to 31.
                    calendarNotification.add(Calendar.MONTH, 1);
                    calendarNotification.set(Calendar.DAY_OF_MONTH, calendarNotification.getActualMaximum(Calendar.DAY_OF_MONTH));
                    nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
                    break;
                }
            }
            
            // Shared check for ANFANG, MITTE and any other dayofmonth code; an unrecognized code
            // keeps today's day of month. Adding a month keeps the day number, so the 15th stays
            // the 15th.
            if (currentCal.before(calendarNotification)) {
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification); 
            } else {
                calendarNotification.add(Calendar.MONTH, 1);
                nextTime = Util.getInstance().formatWeekdayDateTime(context, calendarNotification);
            }
            break;
        }
        
        return nextTime;
    }

    /**
     * ContentValues getters return null for missing keys, so absent columns become null fields. A
     * throwaway Notification is created only because NotificationData is an inner class and needs
     * an enclosing instance.
     */
    public static NotificationData contentValueToNotificationData(ContentValues cv) {
        Notification notification = new Notification();
        NotificationData notificationData = notification.new NotificationData();
        notificationData.id = cv.getAsInteger(BaseColumns._ID);
        notificationData.text = cv.getAsString(FieldInfo.NOTIFICATION_TEXT);
        notificationData.type = cv.getAsInteger(FieldInfo.TYPE);
        notificationData.timeValue = cv.getAsLong(FieldInfo.TIME);
        notificationData.timezone = cv.getAsString(FieldInfo.TIMEZONE);
        notificationData.intervalValue = cv.getAsInteger(FieldInfo.INTERVAL);
        notificationData.weekdayValue = cv.getAsInteger(FieldInfo.WEEKDAY);
        notificationData.dayMonthValue = cv.getAsInteger(FieldInfo.DAY_OF_MONTH);
        return notificationData;
    }
    
    /**
     * Nullable mirror of a reminder row; it carries neither the unique identifier nor the sync
     * columns.
     */
    public class NotificationData {

        public Integer id;
        public String text;
        public Integer type;
        public Long timeValue;
        public String timezone;
        public Integer intervalValue;
        public Integer weekdayValue;
        public Integer dayMonthValue;
        
    }
}
