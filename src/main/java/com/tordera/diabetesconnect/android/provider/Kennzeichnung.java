/*
 * Manages the user's markers: a table of rows with a sort order and a numeric type, readers that
 * turn non-deleted rows into value objects or an id-to-type map, and lookups from type code to
 * icon and localized name. The codes 0 to 29 in KennzeichnungTyp drive both getImage and getName,
 * so both switches need a case when a type is added. Selected marker ids travel as one string
 * joined with DELIMITER; convertSelectedIdsToPersistenceString builds it, and
 * convertPersistenceStringToSelectedIds reads it back into the set that asList uses to mark
 * selections.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VOKennzeichnung;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Kennzeichnung extends AbstractSyncableUserDefinableEntity {

	public static final int MAX_KENNZEICHNUNGEN = 5;

	/**
	 * Also passed to String.split as a regular expression, which works for ';' but would need
	 * escaping for characters such as '|' or '.'.
	 */
	public static final String DELIMITER = ";";

	/**
	 * Tabellenname
	 */
	public static final String TABLE_NAME = "kennzeichnung";

	public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

	public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

	public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

	/**
	 * Feldnamen
	 */
	public class FieldInfo extends AbstractSyncableUserDefinableEntity.FieldInfo {

		public static final String SORT_ORDER = "sort_order";

		public static final String TYP = "typ";

	}

	/**
	 * Tabelle erstellen
	 * 
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {

		// Sort order and type are nullable INTEGER columns, while CursorUtil reads them with
		// getInt and no isNull check.
		String attributes = getStatementPrimaryKey() + ","
				+ getStatementAbstractSyncableUserDefinable() + ","
				+ String.format("\"%s\" INTEGER,", FieldInfo.SORT_ORDER)
				+ String.format("\"%s\" INTEGER", FieldInfo.TYP);

		String SQL = getStatementCreate(TABLE_NAME, attributes);
		logCreateStatement(TABLE_NAME, SQL);
		db.execSQL(SQL);

	}

	/**
	 * Cursor-Utilityklasse
	 * 
	 */
	public static class CursorUtil extends AbstractSyncableUserDefinableEntity.CursorUtil {

		public static int getSortOrder(Cursor cursor) {
			return cursor
					.getInt(cursor.getColumnIndex(FieldInfo.SORT_ORDER));
		}

		public static int getTyp(Cursor cursor) {
			return cursor.getInt(cursor.getColumnIndex(FieldInfo.TYP));
		}

	}

	/**
	 * Builds value objects for every marker not soft-deleted, in ascending sort order, and flags
	 * each whose id is in pListSelectedKennzeichnungenIds. For example, rows with ids 4 and 9 and
	 * a selected set {9} yield two objects, only the second one selected. The name comes from the
	 * type code, so a code outside 0 to 29 leaves the name null.
	 */
	public static List<VOKennzeichnung> asList(Context pContext, Set<Long> pListSelectedKennzeichnungenIds) {
		Cursor cursor = null;
		try {
			// Rows with a client_deleted_utc_millis value count as deleted and are left out; the
			// selection has no placeholders, so the argument array is empty.
			cursor = pContext.getContentResolver().query(Kennzeichnung.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), new String[] {}, FieldInfo.SORT_ORDER);

			List<VOKennzeichnung> listResult = new ArrayList<VOKennzeichnung>();

			VOKennzeichnung vo;

			// moveToNext starts before the first row, so each row is visited once and an empty
			// result gives an empty list.
			while (cursor.moveToNext()) {
				vo = new VOKennzeichnung();
				vo.setId(Kennzeichnung.CursorUtil.getId(cursor));
				vo.setSortOrder(Kennzeichnung.CursorUtil.getSortOrder(cursor));
				vo.setKennzeichnungTyp(Kennzeichnung.CursorUtil.getTyp(cursor));
				vo.setIsSelectedForEintrag(pListSelectedKennzeichnungenIds.contains(vo.getId()));

				vo.setName(Kennzeichnung.getName(
						Kennzeichnung.CursorUtil.getTyp(cursor),
						pContext));

				listResult.add(vo);
			}

			return listResult;

		} finally {

			// The finally block closes the cursor after the list is built and also when reading a
			// row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same filter as asList but unordered; each non-deleted marker id maps to its type code, and
	 * the HashMap keeps no iteration order.
	 */
	public static HashMap<Long, Integer> getMapKennzeichnungIdToKennzeichnungTyp(Context pContext) {
		Cursor cursor = null;
		try {
			cursor = pContext.getContentResolver().query(Kennzeichnung.CONTENT_URI, null, String.format("%s IS NULL", "client_deleted_utc_millis"), new String[] {}, null);

			HashMap<Long, Integer> mapResult = new HashMap<Long, Integer>();

			while (cursor.moveToNext()) {

				mapResult.put(Kennzeichnung.CursorUtil.getId(cursor), Kennzeichnung.CursorUtil.getTyp(cursor));
			}

			return mapResult;

		} finally {

			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Delegates to the code overload using the value object's type.
	 */
	public static int getImage(VOKennzeichnung pKennzeichnung) {
		return getImage(pKennzeichnung.getKennzeichnungTyp());
	}

	/**
	 * Unlike getName, unknown codes fall back to a default icon, so the result is always a
	 * drawable from R; a null code throws NullPointerException when the switch unboxes it.
	 */
	public static int getImage(Integer pKennzeichnungTyp) {
		int value = -1;

		switch (pKennzeichnungTyp) {

		case KennzeichnungTyp.Katheterverstopfung:
			value = R.drawable.kennzeichnung_katheterverstopfung;
			break;

		case KennzeichnungTyp.Arztbesuch:
			value = R.drawable.kennzeichnung_arztbesuch;
			break;

		case KennzeichnungTyp.Depotwechsel:
			value = R.drawable.kennzeichnung_depotwechsel;
			break;
		case KennzeichnungTyp.Katheterwechsel:
			value = R.drawable.kennzeichnung_katheterwechsel;
			break;
		case KennzeichnungTyp.Krank:
			value = R.drawable.kennzeichnung_krank;
			break;

		case KennzeichnungTyp.Menstruation:
			value = R.drawable.kennzeichnung_menstruation;
			break;
		case KennzeichnungTyp.Nervoes:
			value = R.drawable.kennzeichnung_nervoes;
			break;

		case KennzeichnungTyp.Nuechtern:
			value = R.drawable.kennzeichnung_nuechtern;
			break;
		case KennzeichnungTyp.Sensorwechsel:
			value = R.drawable.kennzeichnung_sensorwechsel;
			break;

		case KennzeichnungTyp.Stress:
			value = R.drawable.kennzeichnung_stress;
			break;

		case KennzeichnungTyp.Urlaub:
			value = R.drawable.kennzeichnung_urlaub;
			break;
		case KennzeichnungTyp.Heisshunger:
			value = R.drawable.kennzeichnung_heisshunger;
			break;

		case KennzeichnungTyp.Hilflosigkeit:
			value = R.drawable.kennzeichnung_hilflosigkeit;
			break;
		case KennzeichnungTyp.Herzklopfen:
			value = R.drawable.kennzeichnung_herzklopfen;
			break;
		case KennzeichnungTyp.Kopfschmerzen:
			value = R.drawable.kennzeichnung_kopfschmerz;
			break;
		case KennzeichnungTyp.Langsamkeit:
			value = R.drawable.kennzeichnung_langsamkeit;
			break;

		case KennzeichnungTyp.Muedigkeit:
			value = R.drawable.kennzeichnung_muedigkeit;
			break;

		case KennzeichnungTyp.NachDemEssen:
			value = R.drawable.kennzeichnung_nach_dem_essen;
			break;
		case KennzeichnungTyp.NaechtlichesErwachen:
			value = R.drawable.kennzeichnung_naechtliches_erwachen;
			break;

		case KennzeichnungTyp.Schwaeche:
			value = R.drawable.kennzeichnung_schwach;
			break;

		case KennzeichnungTyp.Schwindel:
			value = R.drawable.kennzeichnung_schwindel;
			break;
		case KennzeichnungTyp.Schwitzen:
			value = R.drawable.kennzeichnung_schwitzen;
			break;

		case KennzeichnungTyp.Sehstoerung:
			value = R.drawable.kennzeichnung_sehstoerung;
			break;
		case KennzeichnungTyp.Stimmungsschwankung:
			value = R.drawable.kennzeichnung_stimmungsschwankungen;
			break;

		case KennzeichnungTyp.Ueberzuckerung:
			value = R.drawable.kennzeichnung_ueberzuckerung;
			break;

		case KennzeichnungTyp.Uebelkeit:
			value = R.drawable.kennzeichnung_uebelkeit;
			break;

		case KennzeichnungTyp.Unterzuckerung:
			value = R.drawable.kennzeichnung_unterzuckerung;
			break;

		case KennzeichnungTyp.VorDemEssen:
			value = R.drawable.kennzeichnung_vor_dem_essen;
			break;

		case KennzeichnungTyp.Verwirrtheit:
			value = R.drawable.kennzeichnung_verwirrtheit;
			break;

		case KennzeichnungTyp.Zittern:
			value = R.drawable.kennzeichnung_zittern;
			break;

		default:
			value = R.drawable.kennzeichnung_default;
			break;
		}

		return value;

	}

	/**
	 * Returns the localized label for a type code, or null when the code has no case, e.g. 30 or
	 * -1.
	 */
	public static String getName(Integer pKennzeichnungTyp, Context pContext) {
		String value = null;

		switch (pKennzeichnungTyp) {

		case KennzeichnungTyp.Katheterverstopfung:
			value = pContext.getString(R.string.kennzeichnung_katheterverstopfung);
			break;

		case KennzeichnungTyp.Arztbesuch:
			value = pContext.getString(R.string.kennzeichnung_arztbesuch);
			break;

		case KennzeichnungTyp.Depotwechsel:
			value = pContext.getString(R.string.kennzeichnung_depotwechsel);
			break;
		case KennzeichnungTyp.Katheterwechsel:
			value = pContext.getString(R.string.kennzeichnung_katheterwechsel);
			break;
		case KennzeichnungTyp.Krank:
			value = pContext.getString(R.string.kennzeichnung_krank);
			break;

		case KennzeichnungTyp.Menstruation:
			value = pContext.getString(R.string.kennzeichnung_menstruation);
			break;
		case KennzeichnungTyp.Nervoes:
			value = pContext.getString(R.string.kennzeichnung_nervoes);
			break;

		case KennzeichnungTyp.Nuechtern:
			value = pContext.getString(R.string.kennzeichnung_nuechtern);
			break;
		case KennzeichnungTyp.Sensorwechsel:
			value = pContext.getString(R.string.kennzeichnung_sensorwechsel);
			break;

		case KennzeichnungTyp.Stress:
			value = pContext.getString(R.string.kennzeichnung_stress);
			break;

		case KennzeichnungTyp.Urlaub:
			value = pContext.getString(R.string.kennzeichnung_urlaub);
			break;

		case KennzeichnungTyp.Heisshunger:
			value = pContext.getString(R.string.kennzeichnung_heisshunger);
			break;

		case KennzeichnungTyp.Hilflosigkeit:
			value = pContext.getString(R.string.kennzeichnung_hilflosigkeit);
			break;

		case KennzeichnungTyp.Herzklopfen:
			value = pContext.getString(R.string.kennzeichnung_herzklopfen);
			break;
		case KennzeichnungTyp.Kopfschmerzen:
			value = pContext.getString(R.string.kennzeichnung_kopfschmerz);
			break;
		case KennzeichnungTyp.Langsamkeit:
			value = pContext.getString(R.string.kennzeichnung_langsamkeit);
			break;

		case KennzeichnungTyp.Muedigkeit:
			value = pContext.getString(R.string.kennzeichnung_muedigkeit);
			break;

		case KennzeichnungTyp.NachDemEssen:
			value = pContext.getString(R.string.kennzeichnung_nach_dem_essen);
			break;

		case KennzeichnungTyp.NaechtlichesErwachen:
			value = pContext.getString(R.string.kennzeichnung_naechtliches_erwachen);
			break;

		case KennzeichnungTyp.Schwaeche:
			value = pContext.getString(R.string.kennzeichnung_schwach);
			break;

		case KennzeichnungTyp.Schwindel:
			value = pContext.getString(R.string.kennzeichnung_schwindel);
			break;

		case KennzeichnungTyp.Schwitzen:
			value = pContext.getString(R.string.kennzeichnung_schwitzen);
			break;

		case KennzeichnungTyp.Sehstoerung:
			value = pContext.getString(R.string.kennzeichnung_sehstoerung);
			break;
		case KennzeichnungTyp.Stimmungsschwankung:
			value = pContext.getString(R.string.kennzeichnung_stimmungsschwankungen);
			break;

		case KennzeichnungTyp.Ueberzuckerung:
			value = pContext.getString(R.string.kennzeichnung_ueberzuckerung);
			break;

		case KennzeichnungTyp.Uebelkeit:
			value = pContext.getString(R.string.kennzeichnung_uebelkeit);
			break;

		case KennzeichnungTyp.Unterzuckerung:
			value = pContext.getString(R.string.kennzeichnung_unterzuckerung);
			break;

		case KennzeichnungTyp.VorDemEssen:
			value = pContext.getString(R.string.kennzeichnung_vor_dem_essen);
			break;

		case KennzeichnungTyp.Verwirrtheit:
			value = pContext.getString(R.string.kennzeichnung_verwirrtheit);
			break;

		case KennzeichnungTyp.Zittern:
			value = pContext.getString(R.string.kennzeichnung_zittern);
			break;

		}

		return value;

	}

	/**
	 * Fixed codes 0 to 29 read from the typ column by asList and the map reader; changing a value
	 * would remap markers already stored with it.
	 */
	private abstract class KennzeichnungTyp {

		public final static int VorDemEssen = 0;
		public final static int NachDemEssen = 1;
		public final static int Unterzuckerung = 2;
		public final static int Ueberzuckerung = 3;
		public final static int Schwitzen = 4;
		public final static int Herzklopfen = 5;
		public final static int Heisshunger = 6;
		public final static int Sehstoerung = 7;
		public final static int Schwindel = 8;
		public final static int Schwaeche = 9;
		public final static int Uebelkeit = 10;
		public final static int Kopfschmerzen = 11;
		public final static int Muedigkeit = 12;
		public final static int NaechtlichesErwachen = 13;
		public final static int Langsamkeit = 14;
		public final static int Stimmungsschwankung = 15;
		public final static int Verwirrtheit = 16;
		public final static int Hilflosigkeit = 17;
		public final static int Zittern = 18;
		public final static int Stress = 19;
		public final static int Krank = 20;
		public final static int Nervoes = 21;
		public final static int Katheterwechsel = 22;
		public final static int Katheterverstopfung = 23;
		public final static int Depotwechsel = 24;
		public final static int Menstruation = 25;
		public final static int Urlaub = 26;
		public final static int Nuechtern = 27;
		public final static int Arztbesuch = 28;
		public final static int Sensorwechsel = 29;
	}

	/**
	 * Parses the persisted string into a set, e.g. "3;7;3" gives {3, 7}, since the set drops
	 * duplicates. When Util.isEmpty reports the input empty, the result is an empty set.
	 * String.split drops trailing empty pieces, so "3;7;" also gives {3, 7}, but an inner empty
	 * piece as in "3;;7", or any non-numeric piece, makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public static Set<Long> convertPersistenceStringToSelectedIds(String persistenceValue) {
		Set<Long> listValues = new HashSet<Long>();

		if (!Util.isEmpty(persistenceValue)) {
			String[] ids = persistenceValue.split(DELIMITER);

			for (int i = 0; i < ids.length; i++) {
				listValues.add(Long.valueOf(ids[i]));
			}

		}

		return listValues;
	}

	/**
	 * Joins ids in list order, e.g. [3, 7, 12] gives "3;7;12". An empty list returns null rather
	 * than an empty string, duplicates are kept, and a null element throws NullPointerException
	 * when unboxed for Long.toString.
	 */
	public static String convertSelectedIdsToPersistenceString(List<Long> selectedIds) {

		String value = null;

		for (Long id : selectedIds) {
			// null means no id has been written yet, so the first id goes in without a leading
			// delimiter.
			if (value == null) {
				value = Long.toString(id);
			} else {
				value += DELIMITER + Long.toString(id);
			}
		}

		return value;
	}

}
