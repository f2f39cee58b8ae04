/*
 * Defines the tagebuchOrder table, whose rows hold an integer type code, an ordering value and an
 * is_on value, and reads every row back sorted by ordering. DatabaseHelper calls createTable on a
 * new database and when upgrading from version 4 or lower.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DiaryOrder extends AbstractEntity {

    public static final String TABLE_NAME = "tagebuchOrder";

    public static final Uri CONTENT_URI = AbstractEntity.buildContentUri(TABLE_NAME);
    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);
    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

    public class FieldInfo
        extends AbstractEntity.FieldInfo {
        // the order (ascending)
        public static final String ORDERING = "ordering";
        public static final String IS_ON = "is_on";
        public static final String TYPE_AS_INT = "type_as_int";

        public FieldInfo() {
        }
    }

    /**
     * Columns follow AbstractEntity's primary-key clause; names are double-quoted and the last one
     * has no trailing comma, so a new column needs a comma added to the line before it.
     */
    public static void createTable(SQLiteDatabase db) {
        String fields = getStatementPrimaryKey()
                + ","
                + String.format("\"%s\" INTEGER,", FieldInfo.TYPE_AS_INT)
                + String.format("\"%s\" INTEGER,", FieldInfo.ORDERING)
                + String.format("\"%s\" INTEGER", FieldInfo.IS_ON);
        String insertString = getStatementCreate(TABLE_NAME, fields);
        logCreateStatement(TABLE_NAME, insertString);
        db.execSQL(insertString);
    }

    /**
     * A null projection returns every column, and ordering alone sorts ascending; rows with equal
     * ordering come back in no fixed order.
     */
    public static Cursor getAll(SQLiteDatabase db) {
        return db.query(DiaryOrder.TABLE_NAME, null, null, null, null, null, FieldInfo.ORDERING);
    }
}
