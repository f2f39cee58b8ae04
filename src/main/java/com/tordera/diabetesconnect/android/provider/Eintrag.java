/*
 * Defines the entry table: its name, content URI and types, column names, CREATE TABLE statement,
 * cursor readers for some columns, and a mapping from insulin kind to the matching dose column.
 * The CursorUtil readers look columns up by the same FieldInfo names that createTable writes, so
 * renaming a constant changes both the schema and the reads. Of the entry's own columns only datum
 * and zeitzone are NOT NULL, so a row may hold just some of the measurements.
 */
package com.tordera.diabetesconnect.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Eintrag extends AbstractSyncableEntity {

	/**
	 * Tabellenname
	 */
	public static final String TABLE_NAME = "eintrag";

	/**
	 * The URI and both MIME type strings are built from TABLE_NAME by the base-class builders, so
	 * changing the table name also changes these provider addresses.
	 */
	public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

	public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

	public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

	/**
	 * Feldnamen
	 */
	public class FieldInfo extends AbstractSyncableEntity.FieldInfo {

		/**
		 * Each name here must match a column created in createTable, in addition to the columns
		 * inherited from the base FieldInfo.
		 */
		public static final String DATUM = "datum";
		public static final String ZEITZONE = "zeitzone";
		public static final String BASAL_INSULIN_ID = "basal_insulin_id";
		public static final String BASAL_INSULIN_WERT = "basal_insulin_wert";
		public static final String BLUTDRUCK_DIASTOLISCH = "blutdruck_diastolisch";
		public static final String BLUTDRUCK_SYSTOLISCH = "blutdruck_systolisch";
		public static final String BLUTZUCKER_EINHEIT = "blutzucker_einheit";
		public static final String BLUTZUCKER_WERT = "blutzucker_wert";
		public static final String BOLUS_INSULIN_ID = "bolus_insulin_id";
		public static final String BOLUS_INSULIN_WERT = "bolus_insulin_wert";

		public static final String GEWICHT_EINHEIT = "gewicht_einheit";
		public static final String GEWICHT_WERT = "gewicht_wert";
		public static final String KORREKTUR_INSULIN_ID = "korrektur_insulin_id";
		public static final String KORREKTUR_INSULIN_WERT = "korrektur_insulin_wert";
		public static final String MAHLZEIT_EINHEIT = "mahlzeit_einheit";
		public static final String MAHLZEIT_WERT = "mahlzeit_wert";
		public static final String PULS = "puls";
		public static final String SPORTEINHEIT_MINUTEN = "sporteinheit_minuten";
		public static final String SPORTEINHEIT_SPORTART_ID = "sporteinheit_sportart_id";
		public static final String TEMP_BASALRATE_MINUTEN = "temp_basalrate_minuten";
		public static final String TEMP_BASALRATE_PROZENT = "temp_basalrate_prozent";
		public static final String NOTIZEN = "notizen";
		public static final String KENNZEICHNUNGEN = "kennzeichnungen";

		public static final String NOTIFICATION_TYPE = "notification_type";
		public static final String NOTIFICATION_TIME = "notification_time";

	}

	/**
	 * Tabelle erstellen
	 * 
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {

		// Builds the comma-separated column list: primary key and inherited sync columns first,
		// then the entry columns. Ids, units, pulse, minutes and percent are INTEGER, measured
		// amounts are REAL, and notes and markers are TEXT. The last column has no trailing comma,
		// so a column appended later must add one to the line before it.
		String attributes = getStatementPrimaryKey() + ","
				+ getStatementAbstractSyncable() + ","
				+ String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.DATUM)
				+ String.format("\"%s\" TEXT NOT NULL,", FieldInfo.ZEITZONE)
				+ String.format("\"%s\" INTEGER,", FieldInfo.BASAL_INSULIN_ID)
				+ String.format("\"%s\" REAL,", FieldInfo.BASAL_INSULIN_WERT)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.BLUTDRUCK_DIASTOLISCH)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.BLUTDRUCK_SYSTOLISCH)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.BLUTZUCKER_EINHEIT)
				+ String.format("\"%s\" REAL,", FieldInfo.BLUTZUCKER_WERT)
				+ String.format("\"%s\" INTEGER,", FieldInfo.BOLUS_INSULIN_ID)
				+ String.format("\"%s\" REAL,", FieldInfo.BOLUS_INSULIN_WERT)
				+ String.format("\"%s\" INTEGER,", FieldInfo.GEWICHT_EINHEIT)
				+ String.format("\"%s\" REAL,", FieldInfo.GEWICHT_WERT)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.KORREKTUR_INSULIN_ID)
				+ String.format("\"%s\" REAL,",
						FieldInfo.KORREKTUR_INSULIN_WERT)
				+ String.format("\"%s\" INTEGER,", FieldInfo.MAHLZEIT_EINHEIT)
				+ String.format("\"%s\" REAL,", FieldInfo.MAHLZEIT_WERT)
				+ String.format("\"%s\" INTEGER,", FieldInfo.PULS)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.SPORTEINHEIT_MINUTEN)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.SPORTEINHEIT_SPORTART_ID)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.TEMP_BASALRATE_MINUTEN)
				+ String.format("\"%s\" INTEGER,",
						FieldInfo.TEMP_BASALRATE_PROZENT)
				+ String.format("\"%s\" TEXT,", FieldInfo.NOTIZEN)
				+ String.format("\"%s\" TEXT,", FieldInfo.KENNZEICHNUNGEN)
				+ String.format("\"%s\" INTEGER,", FieldInfo.NOTIFICATION_TYPE)
				+ String.format("\"%s\" INTEGER",FieldInfo.NOTIFICATION_TIME);

		// The statement is logged before execSQL, so its text is recorded even if execution then
		// throws an SQLException.
		String SQL = getStatementCreate(TABLE_NAME, attributes);
		logCreateStatement(TABLE_NAME, SQL);
		
		db.execSQL(SQL);

	}

	/**
	 * Cursor-Utilityklasse
	 * 
	 */
	public static class CursorUtil extends AbstractSyncableEntity.CursorUtil {

		public static String getZeitzone(Cursor cursor) {
			return cursor.getString(cursor
					.getColumnIndex(FieldInfo.ZEITZONE));
		}

		public static String getKennzeichnungen(Cursor cursor) {
			return cursor.getString(cursor
					.getColumnIndex(FieldInfo.KENNZEICHNUNGEN));
		}
		/**
		 * Reads the raw long with no null check; datum is NOT NULL in createTable.
		 */
		public static long getDatum(Cursor cursor) {
			return cursor.getLong(cursor
					.getColumnIndex(FieldInfo.DATUM));
		}
		/**
		 * Unlike getDatum, both temporary basal rate readers check isNull first and return null
		 * for an empty column, so callers can tell an unset value from a stored 0.
		 */
		public static Integer getTempBasalrateMinuten(Cursor cursor) {
			int index = cursor
					.getColumnIndex(FieldInfo.TEMP_BASALRATE_MINUTEN);
			return cursor.isNull(index) ? null : cursor
					.getInt(index);
			
		}
		public static Integer getTempBasalrateProzent(Cursor cursor) {
			int index = cursor
					.getColumnIndex(FieldInfo.TEMP_BASALRATE_PROZENT);
			return cursor.isNull(index) ? null : cursor
					.getInt(index);
			
		}
	}

	/**
	 * Maps an insulin kind to the entry column holding its dose, e.g. KORREKTUR gives
	 * "korrektur_insulin_wert". All three enum constants have a case, so the empty start value
	 * comes back only for a constant added without a case; a null argument throws
	 * NullPointerException at the switch.
	 */
	public static String getFieldInsulinWertByInsulinType(
			InsulinType pInsulinType) {
		String value = "";

		switch (pInsulinType) {
		case BASAL:
			value = FieldInfo.BASAL_INSULIN_WERT;
			break;
		case BOLUS:
			value = FieldInfo.BOLUS_INSULIN_WERT;
			break;
		case KORREKTUR:
			value = FieldInfo.KORREKTUR_INSULIN_WERT;
			break;
		}

		return value;
	}

}
