/*
 * Defines the diary view: one row per diary entry with its measurement, insulin, sport and
 * reminder columns, a local-date column, and a count of the entry's intakes of currently active
 * medications, newest entry first. It reuses Eintrag's insulin-column lookup and cursor readers,
 * so the view's columns are read the same way as the entry table's.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class ViewTagebuch extends AbstractSyncableEntity {

    public static final String TABLE_NAME = "view_tagebuch";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

    /**
     * Delegates to Eintrag, since the view exposes the entry's insulin columns under the same
     * names.
     */
    public static String getFieldInsulinWertByInsulinType(InsulinType insulinType) {
        return Eintrag.getFieldInsulinWertByInsulinType(insulinType);
    }

    // NOTE: update db version/upgrade if anything is changed regarding the table schema.

    public static void createTable(SQLiteDatabase db) {
        // The eintrag table is joined to its intake rows and then to T3, the ids of medications
        // that are not deleted on the client, are active, and are either selected or user-defined.
        // COUNT over T3's id skips NULLs, so an intake of a medication outside T3 is not counted,
        // and an entry without intakes gets 0. Example: an entry with three intakes, one of them
        // of an inactive medication, shows 2. GROUP BY on the entry id collapses the joined rows
        // back to one per entry.
        String sqlCreate = getStatementCreateView(TABLE_NAME, 
                String.format(" %s.%s ", "eintrag", BaseColumns._ID) + "," + 
                String.format(" %s.%s ", "eintrag", "id_server") + "," + 
                String.format(" %s.%s ", "eintrag", "revision") + "," + 
                String.format(" %s.%s ", "eintrag", FieldInfo.DATUM) + "," +  
                String.format(" %s.%s ", "eintrag", "client_modified_utc_millis") + "," + 
                String.format(" %s.%s ", "eintrag", "client_deleted_utc_millis") + "," + 
                // local date string 'YYYY-MM-DD' of the entry time
                String.format("date(%s/1000, 'unixepoch', 'localtime') AS %s,", FieldInfo.DATUM, FieldInfo.TAG) +
                FieldInfo.NOTIZEN + "," +
                FieldInfo.KENNZEICHNUNGEN + "," +
                FieldInfo.GEWICHT_WERT + "," +
                FieldInfo.GEWICHT_EINHEIT + "," +
                FieldInfo.BLUTZUCKER_WERT + "," +
                FieldInfo.BLUTZUCKER_EINHEIT + "," +
                FieldInfo.BLUTDRUCK_SYSTOLISCH + "," +
                FieldInfo.BLUTDRUCK_DIASTOLISCH + "," +
                FieldInfo.MAHLZEIT_WERT + "," +
                FieldInfo.MAHLZEIT_EINHEIT + "," +
                FieldInfo.PULS + "," +
                FieldInfo.BOLUS_INSULIN_ID + "," +
                FieldInfo.BOLUS_INSULIN_WERT + "," +
                FieldInfo.BASAL_INSULIN_ID + "," +
                FieldInfo.BASAL_INSULIN_WERT + "," +
                FieldInfo.KORREKTUR_INSULIN_ID + "," +
                FieldInfo.KORREKTUR_INSULIN_WERT + "," +
                FieldInfo.TEMP_BASALRATE_MINUTEN + "," +
                FieldInfo.TEMP_BASALRATE_PROZENT + "," +
                FieldInfo.SPORTEINHEIT_MINUTEN + "," +
                FieldInfo.SPORTEINHEIT_SPORTART_ID + "," +
                FieldInfo.NOTIFICATION_TYPE + "," +
                FieldInfo.NOTIFICATION_TIME + "," +
                // count erfordert group by
                String.format(" COUNT(%s.%s) AS %s ", "T3", BaseColumns._ID, FieldInfo.MEDICATION_COUNT) +
                String.format(" FROM %s", "eintrag") + 
                String.format(" LEFT JOIN %s", MedikamentEinnahme.TABLE_NAME) +
                String.format(" ON %s.%s = %s.%s", "eintrag", BaseColumns._ID, 
                        MedikamentEinnahme.TABLE_NAME, MedikamentEinnahme.FieldInfo.FK_EINTRAG) +
                // T3 steht fuer die aktiven Medikamenten
                String.format(" LEFT JOIN (SELECT  %s.%s FROM %s WHERE ", 
                        Medikament.TABLE_NAME, BaseColumns._ID, Medikament.TABLE_NAME) + 
                        Medikament.TABLE_NAME + "." + "client_deleted_utc_millis" + " is NULL AND ( " +
                        Medikament.TABLE_NAME + "." + Medikament.FieldInfo.IS_SELECTED + "=" + DatabaseHelper.DB_TRUE_STRING + " OR " +
                        Medikament.TABLE_NAME+ "." + "is_user_defined" + "=" + DatabaseHelper.DB_TRUE_STRING + " ) AND " +
                        Medikament.TABLE_NAME+ "." + Medikament.FieldInfo.IS_ACTIVE + "=" + DatabaseHelper.DB_TRUE_STRING + ") AS " + "T3" + " " +
                String.format(" ON %s.%s = %s.%s", 
                        MedikamentEinnahme.TABLE_NAME, MedikamentEinnahme.FieldInfo.FK_MEDIKAMENT, 
                        "T3", BaseColumns._ID) +
                String.format(" GROUP BY %s.%s ", "eintrag", BaseColumns._ID) + 
                String.format(" ORDER BY %s DESC", FieldInfo.DATUM));
        // The statement is logged before execution, so a view definition that execSQL rejects
        // still appears in the log.
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }

    public class FieldInfo extends AbstractSyncableEntity.FieldInfo {

        /**
         * Computed column: datum holds epoch milliseconds, so dividing by 1000 gives the seconds
         * that the unixepoch modifier expects, and localtime shifts an entry near midnight onto
         * its local day.
         */
        public static final String TAG = "tag";
        /**
         * Entry time in epoch milliseconds; the view sorts on it in descending order.
         */
        public static final String DATUM = "datum";
        public static final String NOTIZEN = "notizen";
        public static final String KENNZEICHNUNGEN = "kennzeichnungen";
        public static final String GEWICHT_WERT = "gewicht_wert";
        public static final String GEWICHT_EINHEIT = "gewicht_einheit";
        public static final String BLUTZUCKER_WERT = "blutzucker_wert";
        public static final String BLUTZUCKER_EINHEIT = "blutzucker_einheit";
        public static final String BLUTDRUCK_SYSTOLISCH = "blutdruck_systolisch";
        public static final String BLUTDRUCK_DIASTOLISCH = "blutdruck_diastolisch";
        public static final String MAHLZEIT_WERT = "mahlzeit_wert";
        public static final String MAHLZEIT_EINHEIT = "mahlzeit_einheit";
        public static final String PULS = "puls";
        public static final String BOLUS_INSULIN_ID = "bolus_insulin_id";
        public static final String BOLUS_INSULIN_WERT = "bolus_insulin_wert";
        public static final String BASAL_INSULIN_ID = "basal_insulin_id";
        public static final String BASAL_INSULIN_WERT = "basal_insulin_wert";
        public static final String KORREKTUR_INSULIN_ID = "korrektur_insulin_id";
        public static final String KORREKTUR_INSULIN_WERT = "korrektur_insulin_wert";
        public static final String TEMP_BASALRATE_MINUTEN = "temp_basalrate_minuten";
        public static final String TEMP_BASALRATE_PROZENT = "temp_basalrate_prozent";
        public static final String SPORTEINHEIT_MINUTEN = "sporteinheit_minuten";
        public static final String SPORTEINHEIT_SPORTART_ID = "sporteinheit_sportart_id";
        public static final String NOTIFICATION_TYPE = "notification_type";
        public static final String NOTIFICATION_TIME = "notification_time"; 
        /**
         * Counts only intakes of active medications, not all of the entry's intakes.
         */
        public static final String MEDICATION_COUNT = "medication_count"; 
    }

    /**
     * The readers delegate to Eintrag.CursorUtil and rely on the view keeping the entry table's
     * column names.
     */
    public static class CursorUtil extends AbstractSyncableEntity.CursorUtil {
        public static long getDatum(Cursor c) {
            return Eintrag.CursorUtil.getDatum(c);
        }
        public static Integer getTempBasalrateMinuten(Cursor c) {
            return Eintrag.CursorUtil.getTempBasalrateMinuten(c);
        }
        public static Integer getTempBasalrateProzent(Cursor c) {
            return Eintrag.CursorUtil.getTempBasalrateProzent(c);
        }
    }

}
