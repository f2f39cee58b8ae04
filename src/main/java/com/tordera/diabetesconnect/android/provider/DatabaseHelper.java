/*
 * Creates, upgrades and empties the app's SQLite file "diabetesconnect.sqlite", delegating each
 * table and view definition to the entity class's createTable. SQLiteOpenHelper calls onCreate on
 * a new file and onUpgrade when the stored version is below V6, so a schema change has to raise
 * the version, add a step to onUpgrade and update the entity's createTable. clear deletes all rows
 * and resets the last-sync markers, and two static helpers convert between Java booleans and the
 * 0/1 integers kept in flag columns.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetBasalprofile;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetEintraege;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetInsuline;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetKennzeichnungen;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetMedikamente;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetNotifications;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetSportarten;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Kept for clear, which passes it to the last-sync singletons.
     */
    private final Context context;

    // we can't use java's boolean-true/-false because we work with a sqlite-db
    public static final int DB_FALSE = 0;
    public static final int DB_TRUE = 1;

    public static final String DB_FALSE_STRING = Integer.toString(DB_FALSE);
    public static final String DB_TRUE_STRING = Integer.toString(DB_TRUE);

    /**
     * Schema versions counted up from 1, so V6 is 6; the helper opens at V6 and onUpgrade compares
     * the stored version against each earlier one.
     */
    private static final int V1 = 1;
    private static final int V2 = V1 + 1;
    private static final int V3 = V2 + 1;
    private static final int V4 = V3 + 1;
    private static final int V5 = V4 + 1;
    private static final int V6 = V5 + 1;

    public DatabaseHelper(Context context) {
        super(context, "diabetesconnect.sqlite", null, V6);
        this.context = context;
    }

    /**
     * Runs inside the transaction SQLiteOpenHelper opens for it; any exception is logged and
     * swallowed, and ending this transaction without setTransactionSuccessful rolls back the
     * tables and views created so far.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate()");
        db.beginTransaction();
        try {
            Eintrag.createTable(db);
            Medikament.createTable(db);
            MedikamentEinnahme.createTable(db);
            Insulin.createTable(db);
            Sportart.createTable(db);
            Kennzeichnung.createTable(db);
            Basalprofil.createTable(db);
            ViewTagebuch.createTable(db);
            ViewMedikamentPlusEinnahmen.createTable(db);
            DiaryOrder.createTable(db);
            Notification.createTable(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Steps are cumulative because each if tests the stored version on its own: a database at
     * version 3 rebuilds the diary view, creates DiaryOrder and adds the notification table and
     * columns, while one at version 5 only runs the last block. newVersion is only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, String.format("onUpgrade -> oldVersion:%d, newVersion:%d", oldVersion, newVersion));
        // Views cannot be altered in place, so they are dropped if present and recreated from the
        // current definition.
        if (oldVersion <= V1) {
            db.execSQL(String.format("DROP VIEW IF EXISTS %s", ViewMedikamentPlusEinnahmen.TABLE_NAME));
            ViewMedikamentPlusEinnahmen.createTable(db);
        }
        // The two tests together amount to oldVersion <= V3.
        if ((oldVersion <= V2) || (oldVersion <= V3)) {
            db.execSQL(String.format("DROP VIEW IF EXISTS %s", ViewTagebuch.TABLE_NAME));
            ViewTagebuch.createTable(db);
        }
        if (oldVersion <= V4) {
            DiaryOrder.createTable(db);
        }

        // Existing Eintrag rows get NULL in the two new INTEGER columns.
        if (oldVersion <= V5) {
            Notification.createTable(db);
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s  INTEGER",
                    Eintrag.TABLE_NAME,
                    "notification_time"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s  INTEGER",
                    Eintrag.TABLE_NAME,
                    "notification_type"));
        }
    }

    /**
     * Deletes every row of every table that onCreate makes, the two views excepted, inside one
     * transaction, and clears the matching last-sync marker after each table, DiaryOrder having
     * none; returns true only if every step finished without an exception.
     */
    public boolean clear() {
        Log.d(LOG_TAG, String.format("about to clear DB"));
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // no extra WHERE-clause ⇒ use null
            db.delete(MedikamentEinnahme.TABLE_NAME, null, null);
            db.delete(Eintrag.TABLE_NAME, null, null);
            LastSyncGetEintraege.getInstance().clear(context);
            db.delete(Insulin.TABLE_NAME, null, null);
            LastSyncGetInsuline.getInstance().clear(context);
            db.delete(Medikament.TABLE_NAME, null, null);
            LastSyncGetMedikamente.getInstance().clear(context);
            db.delete(Sportart.TABLE_NAME, null, null);
            LastSyncGetSportarten.getInstance().clear(context);
            db.delete(Basalprofil.TABLE_NAME, null, null);
            LastSyncGetBasalprofile.getInstance().clear(context);
            db.delete(Kennzeichnung.TABLE_NAME, null, null);
            LastSyncGetKennzeichnungen.getInstance().clear(context);
            db.delete(Notification.TABLE_NAME, null, null);
            LastSyncGetNotifications.getInstance().clear(context);
            db.delete(DiaryOrder.TABLE_NAME, null, null);

            // Committing here rather than in finally keeps the deletions only when every delete
            // and marker reset succeeded.
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.d(LOG_TAG, String.format("DB successfully cleared"));
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            Crashlytics.logException(e);
        } finally {
            // After an exception the transaction is still open, so ending it here rolls the
            // deletes back; the database is closed in both cases, and a later getWritableDatabase
            // opens it again.
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
        return result;
    }

    /**
     * Reads a 0/1 flag column: NULL and any value other than DB_TRUE, such as 0 or 2, give false.
     * The column must be in the cursor's projection.
     */
    public static boolean isTrue(Cursor cursor, String fieldname) {
        boolean result = false;
        int columnIndex = cursor.getColumnIndex(fieldname);
        if (!cursor.isNull(columnIndex)) {
            int value = cursor.getInt(columnIndex);
            result = value == DatabaseHelper.DB_TRUE;
        }
        return result;
    }

    /**
     * Counterpart of isTrue for writing flags: true gives 1 and false gives 0.
     */
    public static int booleanToInteger(boolean value) {
        return (value
                ? DatabaseHelper.DB_TRUE
                : DatabaseHelper.DB_FALSE);
    }
}
