/*
 * Defines a read-only SQLite view that lists each medication once with its status columns, name,
 * type and the total amount taken across all its intake rows. It also provides cursor helpers for
 * reading that total and the type. The view draws on the medikament and medikament_einnahme
 * tables, joining intakes to medications by fk_medikament.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class ViewMedikamentPlusEinnahmen extends AbstractEntity {

    public static final String TABLE_NAME = "view_medikament_plus_einnahmen";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

    // NOTE: update db version/upgrade if anything is changed regarding the table schema.

    public static void createTable(SQLiteDatabase db) {
        // The LEFT JOIN keeps medications that have no intakes, and GROUP BY on the medication id
        // collapses each medication's intake rows into one row, with SUM adding their amounts. For
        // a medication without intakes, SUM yields NULL. _id is qualified so that it names the
        // medication's id.
        String sqlCreate = getStatementCreateView(TABLE_NAME, 
                String.format(" %s.%s, ", Medikament.TABLE_NAME, BaseColumns._ID) +
                FieldInfo.IS_ACTIVE + "," + 
                FieldInfo.IS_SELECTED + "," + 
                FieldInfo.IS_USER_DEFINED + "," + 
                FieldInfo.CLIENT_DELETED_UTC_MILLIS + ", " +                 
                FieldInfo.NAME + "," + 
                FieldInfo.TYP + "," + 
                String.format(" SUM(%s.%s) AS %s", MedikamentEinnahme.TABLE_NAME, MedikamentEinnahme.FieldInfo.MENGE, FieldInfo.MENGE_SUMMIERT) +
                String.format(" FROM %s", Medikament.TABLE_NAME) + 
                String.format(" LEFT JOIN %s", MedikamentEinnahme.TABLE_NAME) +
                String.format(" ON %s.%s = %s.%s", Medikament.TABLE_NAME, BaseColumns._ID, MedikamentEinnahme.TABLE_NAME, MedikamentEinnahme.FieldInfo.FK_MEDIKAMENT) +
                String.format(" GROUP BY %s.%s", Medikament.TABLE_NAME, BaseColumns._ID));
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }

    public class FieldInfo extends AbstractEntity.FieldInfo {
        public static final String NAME = "name";
        public static final String IS_ACTIVE = Medikament.FieldInfo.IS_ACTIVE;
        public static final String IS_SELECTED = Medikament.FieldInfo.IS_SELECTED;
        public static final String TYP = Medikament.FieldInfo.TYP;
        public static final String MENGE_SUMMIERT = "menge_summiert";
        public static final String IS_USER_DEFINED = "is_user_defined";
        public static final String CLIENT_DELETED_UTC_MILLIS = "client_deleted_utc_millis";
    }

    public static class CursorUtil extends AbstractEntity.CursorUtil {

        /**
         * Looks the column up by name, so the cursor must include menge_summiert.
         */
        public static float getMengeSummiert(Cursor c) {
            int columnIndex = c.getColumnIndex(FieldInfo.MENGE_SUMMIERT);
            return c.getFloat(columnIndex);
        }

        /**
         * Reads the medication's typ code, which MedikamentTyp interprets.
         */
        public static int getMedikamentTyp(Cursor c) {
            int columnIndex = c.getColumnIndex(FieldInfo.TYP);
            return c.getInt(columnIndex);
        }
    }

}
