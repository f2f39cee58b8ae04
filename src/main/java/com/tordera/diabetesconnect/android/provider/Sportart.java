/*
 * Defines the sport-type table, whose rows carry the shared syncable, user-definable columns plus
 * a selection flag, together with its provider URI and MIME types.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Sportart extends AbstractSyncableUserDefinableEntity {

    public static final String TABLE_NAME = "sportart";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

    // NOTE: update db version/upgrade if anything is changed regarding the table schema.
    public static void createTable(SQLiteDatabase db) {
        // is_selected is the only column beyond the inherited ones and is NOT NULL, so every
        // insert must set it.
        String sqlCreate = getStatementCreate(TABLE_NAME, 
                getStatementPrimaryKey() + "," + 
                getStatementAbstractSyncableUserDefinable() + "," +
                String.format("\"%s\" INTEGER NOT NULL", FieldInfo.IS_SELECTED));
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }

    public class FieldInfo extends AbstractSyncableUserDefinableEntity.FieldInfo {
        public static final String IS_SELECTED = "is_selected";
    }
}
