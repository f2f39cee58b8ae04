/*
 * Defines the basalprofil table: the syncable columns, 24 hourly value columns h0 to h23, a total
 * insulinmenge and a name. Hour values are stored as text and read back as BigDecimal, so the
 * exact decimal digits written are returned.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.Constants;

import java.math.BigDecimal;

public class Basalprofil extends AbstractSyncableEntity {
	public static final String TABLE_NAME = "basalprofil";

	public static final int CNT_VALUES = 24;
		
	public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);
	public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);
	public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

	public static void createTable(SQLiteDatabase db) {
		String sql = getStatementPrimaryKey()+ "," + getStatementAbstractSyncable() + "," ;
		
		// Each pass appends one column followed by a comma; for example, i=3 adds "h3" STRING NOT
		// NULL. The last column, name, carries no comma and closes the list.
		for (int i=0; i<CNT_VALUES; i++) {
			sql += String.format("\"%s\" STRING NOT NULL,", getHourColumn(i));
		}
		sql += String.format("\"%s\" REAL NOT NULL,", FieldInfo.INSULINMENGE);
		sql += String.format("\"%s\" STRING NOT NULL", FieldInfo.NAME);
		sql = getStatementCreate(TABLE_NAME, sql);
		
		logCreateStatement(TABLE_NAME, sql);
		
		db.execSQL(sql);
	}

	public class FieldInfo extends AbstractSyncableEntity.FieldInfo {
		public static final String INSULINMENGE = "insulinmenge";
		public static final String NAME = "name";
	}
	
	public static class CursorUtil extends AbstractSyncableEntity.CursorUtil {

		public static String getName(Cursor c) {
			return c.getString(c.getColumnIndex(FieldInfo.NAME));
		}
		
		public static Float getInsulinmenge(Cursor c) {
			return c.getFloat(c.getColumnIndex(FieldInfo.INSULINMENGE));
		}
		
		public static BigDecimal getWert(Cursor c, int hour) {
			// Throws NumberFormatException if the stored text is not a decimal number, and hour
			// must be between 0 and 23 for the column to exist.
			return new BigDecimal(c.getString(c.getColumnIndex(getHourColumn(hour))));
		}
		
	}
	
	public static String getHourColumn(int hour) {
		// The locale is passed explicitly, so digit formatting does not follow the device's
		// default locale.
		return String.format(Constants.NEUTRAL_LOCALE, "h%d", hour);
	}
}
