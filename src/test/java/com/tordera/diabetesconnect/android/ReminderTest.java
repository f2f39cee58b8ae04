/*
 * Robolectric tests of reminders end to end: the wizard under the settings screen, the alarms it
 * sets for NotificationService, the broadcasts for boot, time and locale changes, notifications
 * and their dialogs, the subscription check and syncing with StubServer. The helpers build state
 * the way the app would find it. loggedIn writes preferences, insertReminder writes rows through
 * the content resolver, deliver hands broadcasts to the manifest's receivers and topTask sets the
 * top task. reminderAlarms and posted read what the shadows of AlarmManager and
 * NotificationManager recorded. Most UI steps are followed by idling the main looper, because
 * fragment transactions and posted work only run then.
 */
package com.tordera.diabetesconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.fragments.EinstellungenErinnerungenFragment;
import com.tordera.diabetesconnect.android.fragments.EinstellungenFragment;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.HasLocaleChanged;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The Robolectric application of the running test. Every helper reads preferences, alarms,
     * services and the content resolver through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The preferences login leaves; paid writes a subscription start without end (test code only). */
    private void loggedIn(String user, String password, long deviceId, boolean paid) {
        // commit writes synchronously, so the values are stored before the next activity is built
        // and reads them.
        AbstractPreference.getSharedPreferences(app).edit().putString("username", user)
                .putString("password", password).putLong("diabetesConnectDeviceId", deviceId)
                .putBoolean("isRegistrationComplete", true).putBoolean("isWizardComplete", true).commit();
        if (paid) {
            // Only this key is written. activeRemindersWithoutSubscriptionCanBeSwitchedOffAtStart
            // removes it again to make a paid setup unpaid after the alarms are armed.
            AbstractPreference.getSharedPreferences(app).edit().putLong("subscription_start", 1L).commit();
        }
    }

    /** Main screen, drawer item "Einstellungen", then the settings row "Erinnerungen". */
    private MainActivity openReminders() {
        return openReminders(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Shared with the rotation test, which needs the controller to recreate the activity. Position
     * 4 of the drawer and position 7 of the settings list are passed as both position and id. Each
     * click is followed by idling so that its fragment transaction has run before content reads
     * the container.
     */
    private static MainActivity openReminders(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        ((ListView) activity.findViewById(R.id.list_menu)).performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        ((ListView) content(activity).getView().findViewById(android.R.id.list)).performItemClick(null, 7, 7);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the reminder wizard: type radio, text (null keeps the proposed one), time, intervals picked in turn; then saves. */
    private void runWizard(MainActivity activity, int typeRadio, String text, int hour, int minute, int... intervals) {
        // The wizard fragment is looked up by its tag, so the same steps also work on an activity
        // that was recreated.
        View root = activity.getSupportFragmentManager()
                .findFragmentByTag(EinstellungenErinnerungenFragment.WIZARD_FRAGMENT_TAG).getView();
        ((RadioGroup) root.findViewById(R.id.radio_notification_type)).check(typeRadio);
        root.findViewById(R.id.next_button).performClick();
        // Idling lets the pager move to the text page before the text field is filled.
        ShadowLooper.idleMainLooper();
        if (text != null) {
            ((android.widget.EditText) root.findViewById(R.id.edit_notification_text)).setText(text);
        }
        root.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        root.findViewById(R.id.text_time).performClick();
        // The picker is the dialog that the time row has just opened; its positive button applies
        // the time set by updateTime.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each spinner selection is idled on its own, so its selection handling runs in turn.
        // switchingTheIntervalKeepsOnlyItsOwnDay relies on the intermediate choices being
        // processed.
        for (int interval : intervals) {
            ((Spinner) root.findViewById(R.id.spinner_interval)).setSelection(interval);
            ShadowLooper.idleMainLooper();
        }
        root.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The alarms whose PendingIntent goes to NotificationService. */
    private List<ScheduledAlarm> reminderAlarms() {
        List<ScheduledAlarm> res = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. Of the rest, only those whose saved
            // intent names NotificationService are kept, so other alarms of the app do not count.
            if (a.operation != null && NotificationService.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                res.add(a);
            }
        }
        return res;
    }

    private static Intent intentOf(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    private Cursor reminders() {
        // Rows come back sorted by _id with the cursor already on the first row, and callers close
        // it. Rows flagged deleted are included, which the delete check in the first test relies
        // on.
        Cursor c = app.getContentResolver().query(Notification.CONTENT_URI, null, null, null, "_id");
        c.moveToFirst();
        return c;
    }

    private int reminderCount() {
        // try-with-resources closes the cursor that reminders opens.
        try (Cursor c = reminders()) {
            return c.getCount();
        }
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /** A reminder row as the wizard writes it. */
    private long insertReminder(String text, int hour, int interval, Integer weekday, Integer dayOfMonth) {
        // clear resets every calendar field before the hour is set, so the stored time has the
        // given hour and zero minutes, seconds and milliseconds. It is in the default time zone,
        // whose id is written next to it.
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(Calendar.HOUR_OF_DAY, hour);
        ContentValues cv = new ContentValues();
        cv.put("notification_text", text);
        cv.put("type", Notification.Type.EIGENE);
        cv.put("time", time.getTimeInMillis());
        cv.put("timezone", time.getTimeZone().getID());
        cv.put("interval", interval);
        // A null weekday or day of month is put as null, so those columns are written as null.
        cv.put("weekday", weekday);
        cv.put("day_of_month", dayOfMonth);
        cv.put("notificationUniqueIdentifier", text);
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        // The new row id is the last path segment of the URI that insert returns.
        return Long.parseLong(app.getContentResolver().insert(Notification.CONTENT_URI, cv).getLastPathSegment());
    }

    /** Delivers a broadcast as the system does: to the receivers the manifest declares for it. */
    private void deliver(Intent intent) throws Exception {
        // Resolving against the manifest makes a missing receiver declaration fail this assertion
        // instead of passing unnoticed.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse("no receiver for " + intent, receivers.isEmpty());
        for (ResolveInfo ri : receivers) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        // Work that the receivers posted to the main looper runs here, before the caller checks
        // alarms or notifications.
        ShadowLooper.idleMainLooper();
    }

    /** The task on top of the device, which NotificationService looks at. */
    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // entryReminderSetsItsAlarm passes the app's own package and expects a toast. Other tests
        // pass a launcher package, and remindersFiringWhileTheAppHasNoTaskPostTheirNotification
        // sets no task and expects no toast.
        task.topActivity = new ComponentName(packageName, packageName + ".Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private List<android.app.Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The next started SyncService intent of the given type, run as the service runs it. */
    private void runSync(SyncService.SyncType type) {
        Intent intent;
        // Started services are consumed in order. Intents of other sync types are skipped and
        // lost, and running out of started services fails the test.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no sync " + type + " started", intent);
        } while (!type.toString().equals(intent.getStringExtra(SyncService.Extras.SYNC_TYPE)));
        // handleIntent runs the IntentService's work synchronously on the test thread, so its
        // results can be checked right after.
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
    }

    @Test
    public void reminderIsCreatedEditedAndDeletedWithItsAlarm() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        MainActivity activity = openReminders();
        assertTrue(content(activity) instanceof EinstellungenErinnerungenFragment);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        ShadowLooper.idleMainLooper();
        // A null text keeps what the wizard proposes for this radio, which the assertions below
        // expect to be "Blutzucker messen". No interval is picked, and the saved row's interval is
        // TAEGLICH.
        runWizard(activity, R.id.radio_notification_blutzucker, null, 8, 30);

        Cursor c = reminders();
        assertEquals(1, c.getCount());
        long id = c.getLong(c.getColumnIndex("_id"));
        String uniqueId = str(c, "notificationUniqueIdentifier");
        assertNotNull(uniqueId);
        assertEquals("Blutzucker messen", str(c, "notification_text"));
        assertEquals(Notification.Type.BLUTZUCKER, c.getInt(c.getColumnIndex("type")));
        assertEquals(Notification.Interval.TAEGLICH, c.getInt(c.getColumnIndex("interval")));
        c.close();
        List<ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(1, alarms.size());
        // A daily reminder is a repeating alarm with a one-day interval, triggered at the chosen
        // 8:30.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        Intent fired = intentOf(alarms.get(0).operation);
        // The alarm's notification id is generateNotificationId(2, row id). The deletion check at
        // the end looks up the PendingIntent with this same id.
        assertEquals((int) NotificationService.generateNotificationId(2, (int) id),
                fired.getIntExtra(NotificationService.NOTIFICATION_ID, -1));
        assertEquals("Blutzucker messen", fired.getStringExtra("NOTIFICATION_TEXT"));

        // edit: the list row opens the wizard with the stored values
        ListView list = (ListView) content(activity).getView().findViewById(android.R.id.list);
        // Up to 400 polls of 25 ms, 10 s in all, each idling the looper so the loader's result can
        // reach the adapter.
        for (int i = 0; i < 400 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25); // the list's loader reads the new row in the background
            ShadowLooper.idleMainLooper();
        }
        // populateItems creates the list's child views, so getChildAt(0) is not null when the row
        // is clicked.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, id);
        ShadowLooper.idleMainLooper();
        runWizard(activity, R.id.radio_notification_blutzucker, "Nüchtern messen", 7, 0);
        c = reminders();
        assertEquals(1, c.getCount());
        assertEquals("Nüchtern messen", str(c, "notification_text"));
        // There is still one row and its unique identifier is unchanged, so the edit updated the
        // row rather than adding a new one.
        assertEquals(uniqueId, str(c, "notificationUniqueIdentifier"));
        c.close();
        alarms = reminderAlarms();
        // The edit replaces the alarm instead of adding a second one.
        assertEquals(1, alarms.size());
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals("Nüchtern messen", intentOf(alarms.get(0).operation).getStringExtra("NOTIFICATION_TEXT"));

        // delete: long press, yes
        shadowOf(list).populateItems();
        // The long-click listener is called directly with the row's view, position and id. The
        // positive button of the dialog it opens confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c = reminders();
        // The row stays in the table, marked by a non-null client_deleted_utc_millis.
        assertFalse(c.isNull(c.getColumnIndex("client_deleted_utc_millis")));
        c.close();
        assertTrue(reminderAlarms().isEmpty());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks that
        // the PendingIntent itself was cancelled, not only the alarm.
        assertNull(PendingIntent.getBroadcast(app, NotificationService.generateNotificationId(2, (int) id),
                new Intent(app, NotificationService.class), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void switchingTheIntervalKeepsOnlyItsOwnDay() {
        loggedIn("a@b.de", "pw", 1L, true);
        MainActivity activity = openReminders();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        ShadowLooper.idleMainLooper();
        // MONATLICH and then TAEGLICH are picked before saving, so the saved daily row must not
        // keep a day of month from the monthly choice.
        runWizard(activity, R.id.radio_notification_allgemein, "täglich", 8, 0,
                Notification.Interval.MONATLICH, Notification.Interval.TAEGLICH);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        ShadowLooper.idleMainLooper();
        // The weekly row passes through MONATLICH and back again. It keeps no day of month, and
        // since no day was chosen it gets MONTAG as weekday.
        runWizard(activity, R.id.radio_notification_allgemein, "wöchentlich", 9, 0, Notification.Interval.WOECHENTLICH,
                Notification.Interval.MONATLICH, Notification.Interval.WOECHENTLICH);

        Cursor c = reminders();
        assertEquals(2, c.getCount());
        // The daily reminder comes first because reminders sorts by _id.
        assertTrue(c.isNull(c.getColumnIndex("day_of_month")));
        c.moveToNext();
        assertEquals(Notification.Weekday.MONTAG, c.getInt(c.getColumnIndex("weekday")));
        assertTrue(c.isNull(c.getColumnIndex("day_of_month")));
        c.close();
        for (ScheduledAlarm a : reminderAlarms()) {
            assertFalse(intentOf(a.operation).hasExtra(NotificationService.NOTIFICATION_DAY_OF_MONTH));
            // Each alarm's repeat interval in days is 1 for the daily text and 7 for the weekly
            // one, and neither carries a day-of-month extra.
            assertEquals("täglich".equals(intentOf(a.operation).getStringExtra("NOTIFICATION_TEXT")) ? 1 : 7,
                    a.interval / AlarmManager.INTERVAL_DAY);
        }
        assertEquals(2, reminderAlarms().size());
    }

    @Test
    public void withoutSubscriptionTheDialogShowsAndNoAlarmIsSet() throws Exception {
        loggedIn("a@b.de", "pw", 1L, false);
        MainActivity activity = openReminders();
        // For an unpaid user, opening the reminders row shows the subscription dialog fragment
        // instead. After it is dismissed, the settings list stays in the content area.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment");
        assertNotNull(dialog);
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(content(activity) instanceof EinstellungenFragment);

        insertReminder("Tabletten", 9, Notification.Interval.TAEGLICH, null, null);
        // A stored reminder is not armed at boot without a subscription.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(reminderAlarms().isEmpty());

        // the entry screen's reminder row
        EintragActivity entry = Robolectric.buildActivity(EintragActivity.class).setup().get();
        ((View) entry.findViewById(R.id.notification_time).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The entry screen's reminder row, the parent of notification_time, also opens the
        // subscription dialog and sets no alarm.
        assertNotNull(entry.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
        assertTrue(reminderAlarms().isEmpty());
    }

    @Test
    public void entryReminderSetsItsAlarm() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        ContentValues cv = new ContentValues();
        cv.put("datum", System.currentTimeMillis());
        cv.put("zeitzone", "Europe/Berlin");
        cv.put("notizen", "nach dem Essen");
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        // The entry row is inserted directly, and its id is passed to EintragActivity under the
        // extras_key_eintrag_id key, so the screen edits this entry.
        long id = Long.parseLong(app.getContentResolver().insert(Eintrag.CONTENT_URI, cv).getLastPathSegment());
        EintragActivity entry = Robolectric.buildActivity(EintragActivity.class, new Intent(app, EintragActivity.class)
                .putExtra(app.getString(R.string.extras_key_eintrag_id), id)).setup().get();

        ((View) entry.findViewById(R.id.notification_time).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // area_0 picks notification type 0, as the stored row shows below. Seek progress 8 is
        // expected to give a reminder two hours ahead.
        entry.findViewById(R.id.area_0).performClick();
        ((SeekBar) entry.findViewById(R.id.seek_notification)).setProgress(8);
        // expected is taken right before saving. The 61 s tolerance below covers the time between
        // here and the save, plus differences of under a minute.
        long expected = System.currentTimeMillis() + 2 * 3600000L;
        assertTrue(shadowOf(entry).clickMenuItem(R.id.action_save));
        ShadowLooper.idleMainLooper();

        List<ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(1, alarms.size());
        // The alarm uses RTC, not a wakeup type, and its intent carries the entry id and subtype
        // 0.
        assertEquals(AlarmManager.RTC, alarms.get(0).type);
        assertTrue(Math.abs(alarms.get(0).triggerAtTime - expected) < 61000);
        Intent fired = intentOf(alarms.get(0).operation);
        assertEquals((int) id, fired.getIntExtra("ENTRY_ID", -1));
        assertEquals(0, fired.getIntExtra(NotificationService.NOTIFICATION_SUBTYPE, -1));
        Cursor c = app.getContentResolver().query(Eintrag.CONTENT_URI, null, "_id=?", new String[] {"" + id}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(c.getColumnIndex("notification_type")));
        // The entry row stores the same trigger time that the alarm got.
        assertEquals(alarms.get(0).triggerAtTime, c.getLong(c.getColumnIndex("notification_time")));
        c.close();

        // it fires while the app is in front: notification, toast, and the entry no longer carries it
        topTask(app.getPackageName());
        // With the app's own package on top, firing posts the notification, shows a toast with the
        // "Erinnerung: " prefix and clears notification_type on the entry.
        deliver(fired);
        assertEquals("Blutzucker messen", posted().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("Erinnerung: Blutzucker messen",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        c = app.getContentResolver().query(Eintrag.CONTENT_URI, null, "_id=?", new String[] {"" + id}, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.isNull(c.getColumnIndex("notification_type")));
        c.close();
        // Opening MainActivity with the notification's content intent shows the alert with the
        // notification_dialog_text_blutzucker text.
        Robolectric.buildActivity(MainActivity.class, intentOf(posted().get(0).contentIntent)).setup();
        assertEquals(app.getString(R.string.notification_dialog_text_blutzucker),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firedReminderPostsNotificationWhoseDialogOpensNewEntry() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        // The reminder is armed by the boot broadcast and then fired while a launcher package is
        // the top task.
        insertReminder("Tabletten nehmen", 9, Notification.Interval.TAEGLICH, null, null);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        topTask("com.android.launcher");
        deliver(intentOf(reminderAlarms().get(0).operation));

        assertEquals(1, posted().size());
        android.app.Notification n = posted().get(0);
        // The notification's text is the generic notification_dialog_title; the reminder's own
        // text appears in the dialog opened from it.
        assertEquals(app.getString(R.string.notification_dialog_title),
                n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        Intent open = intentOf(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(NotificationService.FROM_NOTIFICATION, false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Tabletten nehmen"));
        // Confirming the dialog starts EintragActivity without an entry id extra, that is, for a
        // new entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EintragActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra(app.getString(R.string.extras_key_eintrag_id)));
    }

    @Test
    public void remindersFiringWhileTheAppHasNoTaskPostTheirNotification() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        insertReminder("Tabletten nehmen", 9, Notification.Interval.TAEGLICH, null, null);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver(intentOf(reminderAlarms().get(0).operation));
        // An entry reminder for entry id 1, which is not in the table here, is delivered directly
        // with the notification id generateNotificationId(1, 1).
        deliver(new Intent(app, NotificationService.class).putExtra("ENTRY_ID", 1).putExtra(NotificationService.NOTIFICATION_SUBTYPE, 0)
                .putExtra(NotificationService.NOTIFICATION_ID, (int) NotificationService.generateNotificationId(1, 1)));
        // With no task set at all, both reminders post notifications and no toast is shown.
        assertEquals(2, posted().size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void bootAndConfigChangesRearmRefreshAndSync() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        insertReminder("Tabletten", 9, Notification.Interval.TAEGLICH, null, null);
        insertReminder("Wiegen", 7, Notification.Interval.WOECHENTLICH, Notification.Weekday.MONTAG, null);
        long deleted = insertReminder("Alt", 6, Notification.Interval.TAEGLICH, null, null);
        ContentValues cv = new ContentValues();
        // The third row is marked deleted locally, and the boot broadcast below arms only the
        // other two.
        AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(cv, true);
        app.getContentResolver().update(Notification.CONTENT_URI, cv, "_id=?", new String[] {"" + deleted});

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, reminderAlarms().size());

        for (String action : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // The notified URIs are cleared before each broadcast, so get(0) is the first URI this
            // broadcast notified, which must be the ViewTagebuch URI.
            shadowOf(app.getContentResolver()).getNotifiedUris().clear();
            deliver(new Intent(action));
            assertEquals(ViewTagebuch.CONTENT_URI, shadowOf(app.getContentResolver()).getNotifiedUris().get(0).uri);
        }
        assertFalse(HasLocaleChanged.getInstance().get(app));
        // A locale change sets HasLocaleChanged and starts a FULL sync as the next started
        // service.
        deliver(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(HasLocaleChanged.getInstance().get(app));
        assertEquals(SyncService.SyncType.FULL.toString(),
                shadowOf(app).getNextStartedService().getStringExtra(SyncService.Extras.SYNC_TYPE));
    }

    @Test
    public void activeRemindersWithoutSubscriptionCanBeSwitchedOffAtStart() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        insertReminder("Tabletten", 9, Notification.Interval.TAEGLICH, null, null);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, reminderAlarms().size());
        // The subscription start is removed after the alarm is armed, so the user now has an
        // active reminder but no subscription.
        AbstractPreference.getSharedPreferences(app).edit().remove("subscription_start").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.notification_disable_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.notification_disable_dialog_disableNotifications),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button, labelled to disable notifications, removes every reminder alarm.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reminderAlarms().isEmpty());
        // A second start shows no new dialog: the latest alert dialog is still the one answered
        // above.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void remindersSyncWithTheServer() throws Exception {
        // StubServer runs on port 8080 during this test only, and the finally block stops it even
        // when an assertion fails.
        StubServer server = StubServer.start(8080);
        try {
            com.fasterxml.jackson.databind.JsonNode reg = MAPPER.readTree(http("POST", "useraccount/register", null,
                    "{\"voUserAccount\":{\"username\":\"erinnerung@test.de\",\"password\":\"geheim\"},\"voDevice\":{}}"));
            // The device id that the server assigned at registration is stored as the logged-in
            // device.
            loggedIn("erinnerung@test.de", "geheim", reg.path("voDevice").path("deviceId").asLong(), true);
            MainActivity activity = openReminders();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
            ShadowLooper.idleMainLooper();
            runWizard(activity, R.id.radio_notification_allgemein, "Tabletten nehmen", 20, 0);
            // After the wizard and the back press, a NOTIFICATIONS sync must have been started;
            // runSync finds it and runs it.
            activity.onBackPressed();
            runSync(SyncService.SyncType.NOTIFICATIONS);

            com.fasterxml.jackson.databind.JsonNode onServer = MAPPER.readTree(http("GET", "notifications", "geheim", null)).path("list");
            assertEquals(1, onServer.size());
            assertEquals("Tabletten nehmen", onServer.get(0).path("notificationText").asText());
            // The server keeps the reminder with notification type 3, and the local row gets its
            // server id and dirty 0.
            assertEquals(3, onServer.get(0).path("notificationType").asInt());
            Cursor c = reminders();
            assertEquals(onServer.get(0).path("idServer").asLong(), c.getLong(c.getColumnIndex("id_server")));
            assertEquals(0, c.getInt(c.getColumnIndex("dirty")));
            c.close();
            assertFalse(intentOf(reminderAlarms().get(0).operation).hasExtra(NotificationService.NOTIFICATION_DAY_OF_MONTH));

            // a reminder made on another device arrives and is armed; its deletion there removes it
            com.fasterxml.jackson.databind.JsonNode ids = MAPPER.readTree(http("POST", "notifications", "geheim",
                    "{\"list\":[{\"createdClientEntityId\":\"x1\",\"clientModifiedUtcMillis\":1,\"notificationText\":\"Wiegen\","
                    + "\"notificationType\":3,\"notificationTime\":0,\"timezone\":\"UTC\",\"notificationInterval\":0,"
                    + "\"notificationUniqueIdentifier\":\"u1\"}]}"));
            // A reminder posted under another client id, x1, reaches the app only through an
            // explicit NOTIFICATIONS sync. After that sync there are two rows and two alarms.
            SyncService.startExplicit(app, SyncService.SyncType.NOTIFICATIONS);
            runSync(SyncService.SyncType.NOTIFICATIONS);
            assertEquals(2, reminderCount());
            assertEquals(2, reminderAlarms().size());

            // mapClientIdToServerId in the earlier post response gives the server id of x1.
            // Posting a deletion time for it and syncing again removes the local row and its
            // alarm.
            http("POST", "notifications", "geheim", "{\"list\":[{\"idServer\":" + ids.path("mapClientIdToServerId").path("x1")
                    + ",\"clientModifiedUtcMillis\":2,\"clientDeletedUtcMillis\":2}]}");
            SyncService.startExplicit(app, SyncService.SyncType.NOTIFICATIONS);
            runSync(SyncService.SyncType.NOTIFICATIONS);
            c = reminders();
            assertEquals(1, c.getCount());
            assertEquals("Tabletten nehmen", str(c, "notification_text"));
            c.close();
            assertEquals(1, reminderAlarms().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void alarmTimesFollowIntervalsAndOnlyMonthlyRemindersRearmOnFiring() throws Exception {
        loggedIn("a@b.de", "pw", 1L, true);
        insertReminder("täglich", 9, Notification.Interval.TAEGLICH, null, null);
        insertReminder("montags", 7, Notification.Interval.WOECHENTLICH, Notification.Weekday.MONTAG, null);
        // Notification.Month.ENDE as day of month puts the monthly reminder on the last day of the
        // month, as the checks below expect.
        insertReminder("monatsende", 6, Notification.Interval.MONATLICH, null, Notification.Month.ENDE);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long now = System.currentTimeMillis();
        for (ScheduledAlarm a : reminderAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            // Every first trigger lies in the future, and the weekly one falls on a Monday within
            // seven days.
            assertTrue(a.triggerAtTime > now);
            switch (intentOf(a.operation).getStringExtra("NOTIFICATION_TEXT")) {
                case "täglich":
                    assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
                    assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
                    break;
                case "montags":
                    assertEquals(7 * AlarmManager.INTERVAL_DAY, a.interval);
                    assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
                    assertTrue(a.triggerAtTime <= now + 7 * AlarmManager.INTERVAL_DAY);
                    break;
                default:
                    // The monthly reminder is an alarm with interval 0, set on the last day of its
                    // month.
                    assertEquals(0, a.interval);
                    assertEquals(at.getActualMaximum(Calendar.DAY_OF_MONTH), at.get(Calendar.DAY_OF_MONTH));
            }
        }
        topTask("com.android.launcher");
        for (ScheduledAlarm a : reminderAlarms()) {
            // The loop goes over the list that reminderAlarms built before firing, so alarms set
            // again during delivery do not change the iteration.
            deliver(intentOf(a.operation));
        }
        assertEquals(3, posted().size());
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // After firing, the monthly alarm is set again, to the last day of the next month. The
        // others still have a repeat interval.
        for (ScheduledAlarm a : reminderAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            if ("monatsende".equals(intentOf(a.operation).getStringExtra("NOTIFICATION_TEXT"))) {
                assertEquals(nextMonth.get(Calendar.MONTH), at.get(Calendar.MONTH));
                assertEquals(at.getActualMaximum(Calendar.DAY_OF_MONTH), at.get(Calendar.DAY_OF_MONTH));
            } else {
                assertTrue(a.interval > 0);
            }
        }
    }

    @Test
    public void wizardNeedsTextAndTimeAndSurvivesRotation() {
        loggedIn("a@b.de", "pw", 1L, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(openReminders(controller)).clickMenuItem(R.id.action_add));
        ShadowLooper.idleMainLooper();
        // recreate rebuilds the activity as a rotation does. The wizard is then found by its tag
        // in the new fragment manager.
        MainActivity activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getSupportFragmentManager()
                .findFragmentByTag(EinstellungenErinnerungenFragment.WIZARD_FRAGMENT_TAG).getView();
        ((RadioGroup) root.findViewById(R.id.radio_notification_type)).check(R.id.radio_notification_allgemein);
        root.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing next with an empty text shows the text toast, and the pager stays on page 1.
        root.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bitte gib einen Erinnerungstext ein.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((android.support.v4.view.ViewPager) root.findViewById(R.id.pager)).getCurrentItem());

        ((android.widget.EditText) root.findViewById(R.id.edit_notification_text)).setText("Wiegen");
        root.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        // Saving before a time is set shows the time error toast and writes neither a row nor an
        // alarm.
        root.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.notification_toast_time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, reminderCount());
        assertTrue(reminderAlarms().isEmpty());

        root.findViewById(R.id.text_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        root.findViewById(R.id.btn_save).performClick();
        assertEquals(1, reminderCount());
        assertEquals(1, reminderAlarms().size());
    }

    /**
     * One shared ObjectMapper parses the server's JSON responses.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper();

    /** A request to the server stand-in, as the account "erinnerung@test.de" when a password is given. */
    private static String http(String method, String path, String password, String body) throws Exception {
        // Paths are relative to StubServer's rest-api root on port 8080.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8080/rest-api/" + path).openConnection();
        con.setRequestMethod(method);
        if (password != null) {
            // Basic authentication: base64 of the user name, a colon and the password, encoded as
            // UTF-8.
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("erinnerung@test.de:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // response body. An empty body makes next throw NoSuchElementException, and
            // getInputStream throws on an error status.
            return in.useDelimiter("\\A").next();
        }
    }
}
