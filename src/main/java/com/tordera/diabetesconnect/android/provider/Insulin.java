/*
 * Defines the insulin table: name, URIs, columns, CREATE statement, and a query for the insulins
 * whose chosen selection flag is set. Each row has a type plus four NOT NULL flags marking it as
 * chosen for basal, bolus, correction or pump use, and getSelectedInsulin filters by any one of
 * them.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Insulin extends AbstractSyncableUserDefinableEntity {

	/**
	 * Tabellenname
	 */
	public static final String TABLE_NAME = "insulin";

	public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

	public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

	public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

	/**
	 * Feldnamen
	 */
	public class FieldInfo extends AbstractSyncableUserDefinableEntity.FieldInfo {

		public static final String INSULIN_TYP = "insulin_typ";

		public static final String IS_SELECTED_BOLUS_INSULIN = "is_selected_bolus_insulin";
		public static final String IS_SELECTED_KORREKTUR_INSULIN = "is_selected_korrektur_insulin";
		public static final String IS_SELECTED_BASAL_INSULIN = "is_selected_basal_insulin";
		public static final String IS_SELECTED_PUMPEN_INSULIN = "is_selected_pumpen_insulin";

	}

	/**
	 * Tabelle erstellen
	 * 
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {

		// All five own columns are INTEGER NOT NULL, so every insert must set each flag;
		// getSelectedInsulin compares a flag against DatabaseHelper.DB_TRUE_STRING.
		String attributes = getStatementPrimaryKey() + ","
				+ getStatementAbstractSyncableUserDefinable() + ","
				+ String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.INSULIN_TYP)
				+ String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.IS_SELECTED_BASAL_INSULIN)
				+ String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.IS_SELECTED_BOLUS_INSULIN)
				+ String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.IS_SELECTED_KORREKTUR_INSULIN)
				+ String.format("\"%s\" INTEGER NOT NULL", FieldInfo.IS_SELECTED_PUMPEN_INSULIN);

		String SQL = getStatementCreate(TABLE_NAME, attributes);
		logCreateStatement(TABLE_NAME, SQL);
		db.execSQL(SQL);

	}

	/**
	 * Cursor-Utilityklasse
	 * 
	 */
	public class CursorUtil extends AbstractSyncableUserDefinableEntity.CursorUtil {
	}

	/**
	 * Liefert die Cursorliste für alle Insulinarten, deren übergebenes
	 * Auswahlfeld gesetzt ist.
	 * 
	 * @param contentResolver
	 *            ContentResolver.
	 * @param pInsulinType
	 *            Name des Auswahlfelds
	 * @return Liefert alle als ausgewählt markierten Insulinarten
	 */
	public static Cursor getSelectedInsulin(ContentResolver contentResolver, String pInsulinType) {
		// pInsulinType is a column name such as IS_SELECTED_BOLUS_INSULIN and is formatted into
		// the selection text, while the true value is bound as an argument; the caller owns the
		// returned cursor and must close it.
		return contentResolver.query(CONTENT_URI, null,
				String.format("%s=?", pInsulinType), new String[] {
						DatabaseHelper.DB_TRUE_STRING }, null);

	}

}
