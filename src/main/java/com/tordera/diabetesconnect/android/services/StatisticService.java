/*
 * Builds the data for the statistics screens: for a chosen period it reads diary rows (blood
 * sugar, meals, insulin, weight, blood pressure, labels) and turns them into display strings keyed
 * by localized labels. The two public entry points are generateStatistics, for all time or a
 * from/to range, and generateDayStatistics, for one day. Each calls the per-group methods and
 * gathers their maps in a LinkedHashMap, so the groups keep their insertion order. Each group
 * method picks its mode from which of from and to are null, queries the diary view or the
 * database, and passes the cursor to FromCursor helpers that each rewind it first, so one cursor
 * can be walked several times before it is closed. Values are converted from each row's own unit
 * into the unit set in preferences, and missing results (NaN or null) are shown as a formatted
 * zero with the unit appended.
 */
package com.tordera.diabetesconnect.android.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.InsulinType;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Statistik Service-Klasse
 * 
 */
public class StatisticService {

	/**
	 * The formatter with the current default locale, like the other figures' formatters, for
	 * counts, ratios and the HbA1c fallback.
	 */
	private static NumberFormat nfOneFractionDigit() {
		// Each call asks Util for a new formatter for the current default locale, so a locale
		// change takes effect at the next statistic formatted.
		return Util.getFormatterOneFractionDigit(Locale.getDefault());
	}
	/**
	 * Tag passed to Log.d when the SQL selection strings are written to the debug log.
	 */
	private static String LOG_TAG;

	/**
	 * Erzeugt je nach seitenspezifischen Einstellungen die Statistikdaten
	 * 
	 * @param from
	 * @param to
	 * @param context
	 * @return HashMap mit Statistikdaten. Die HashKeys sind die Namen der
	 *         Statistiktypen (Blutzucker, Mahlzeit, Insulin, Gewicht, Blutdruck). Die Values
	 *         sind jeweils eine HashMap mit dem Namen als Key und
	 *         dem zugehörigem Statistikwert
	 */
	public static HashMap<String, HashMap<String, String>> generateStatistics(Long from, Long to, Context context) {

		// A LinkedHashMap keeps the groups in the order they are put, so the screen lists blood
		// sugar and meal data first, then whichever of insulin, weight and blood pressure the
		// preferences enable. Both from and to null means all recorded data; both set means the
		// inclusive range between the two millisecond timestamps.
		HashMap<String, HashMap<String, String>> statistics = new LinkedHashMap<String, HashMap<String, String>>();
		// Blutzucker
		statistics.put(context.getString(R.string.statistik_gruppe_blutzuckerdaten), getBloodsugarStatistics(from, to, context));

		// Mahlzeit
		statistics.put(context.getString(R.string.statistik_gruppe_mahlzeitdaten), getMealStatistics(from, to, context));

		// Insulin
		if (InsulinVerwalten.getInstance().get(context)) {
			// Insulin, weight and blood pressure are only computed and added when their preference
			// switch returns true; otherwise the group key is simply absent from the result, not
			// mapped to an empty map.
			statistics.put(context.getString(R.string.statistik_gruppe_insulindaten), getInsulinStatistics(from, to, context));
		}
		// Gewicht
		if (GewichtVerwalten.getInstance().get(context)) {
			statistics.put(context.getString(R.string.statistik_gruppe_gewichtdaten), getWeightStatistics(from, to, context));
		}
		// Blutdruck
		if (BlutdruckVerwalten.getInstance().get(context)) {
			statistics.put(context.getString(R.string.statistics_group_bloodpressure), getBloodpressureStatistics(from, to, context));
		}
		return statistics;
	}

	/***
	 * Erzeugt je nach seitenspezifischen Einstellungen die Statistikdaten fuer einen Tag
	 * 
	 * @param date
	 * @param context
	 * @return HashMap mit Statistikdaten. Die HashKeys sind die Namen der
	 *         Statistiktypen (Blutzucker, Mahlzeit, Insulin, Kennzeichnung, Blutdruck). Die Values
	 *         sind jeweils eine HashMap mit dem Namen als Key und
	 *         dem zugehörigem Statistikwert
	 */
	public static HashMap<String, HashMap<String, String>> generateDayStatistics(Long date, Context context) {

		// Passing date as from with to set to null puts each group method into its single-day
		// mode, which matches rows by local calendar day rather than by a time range. Weight has
		// no day mode and is not part of this view.
		HashMap<String, HashMap<String, String>> statistics = new LinkedHashMap<String, HashMap<String, String>>();
		// Blutzucker
		statistics.put(context.getString(R.string.statistik_gruppe_blutzuckerdaten), getBloodsugarStatistics(date, null, context));
		// Mahlzeit
		statistics.put(context.getString(R.string.statistik_gruppe_mahlzeitdaten), getMealStatistics(date, null, context));
		// Insulin
		if (InsulinVerwalten.getInstance().get(context)) {
			statistics.put(context.getString(R.string.statistik_gruppe_insulindaten), getInsulinStatistics(date, null, context));
		}
		// Kennzeichnung
		HashMap<String, String> labelStatistics = getLabelStatistics(date, context);
		// The label group is added only when at least one label was found on that day, so a day
		// without labels shows no empty label section.
		if (labelStatistics.size() > 0) {
			statistics.put(context.getString(R.string.statistik_gruppe_kennzeichnung), labelStatistics);
		}
		// Blutdruck
		if (BlutdruckVerwalten.getInstance().get(context)) {
			statistics.put(context.getString(R.string.statistics_group_bloodpressure), getBloodpressureStatistics(date, null, context));
		}
		return statistics;
	}

	/**
	 * Blutzuckerstatistik
	 */
	private static HashMap<String, String> getBloodsugarStatistics(Long from, Long to, Context context) {

		// The insertion order of this map is the order in which the rows are shown; nf formats
		// values in the blood sugar unit chosen in preferences.
		HashMap<String, String> bloodsugarStatistics = new LinkedHashMap<String, String>();
		NumberFormat nf = Util.getBlutzuckerWertAverageFormatter(Locale.getDefault(), BlutzuckerEinheit.getInstance().get(context));

		// Einheit
		String einheit = BlutzuckerEinheit.getInstance().getEinheitString(context);

		// The selection depends on the mode. All time only requires a value and no client deletion
		// time. Single day compares the local calendar date of datum, with milliseconds divided by
		// 1000 to get Unix seconds, with the local date of from. Range keeps datum between from
		// and to, both inclusive.
		String selection = "";
		if (from == null && to == null) {
			selection = String.format("%s IS NOT NULL AND %s IS NULL", "blutzucker_wert", "client_deleted_utc_millis");
		} else if (from != null && to == null) {
			// Example: a from value at 23:30 local time matches every row whose datum falls on
			// that same local date, from 00:00 to 23:59, not the 24 hours that follow from.
			selection = String.format("%s IS NOT NULL AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", "blutzucker_wert", "client_deleted_utc_millis",
					"datum", from);
			Log.d(LOG_TAG, String.format("sql: %s", selection));

		} else if (from != null && to != null) {
			selection = String.format("%s IS NOT NULL AND %s IS NULL AND %s >= %d AND %s <= %d", "blutzucker_wert", "client_deleted_utc_millis", "datum", from, "datum", to);
			Log.d(LOG_TAG, String.format("sql: %s", selection));
		}

		// Rows come back ordered by datum ascending; getNumberOfDaysWithValuesFromCursor depends
		// on that order to count distinct days.
		Cursor cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, null, selection, null, "datum ASC");

		// All-time and range modes report count, readings per day and the overall average. The
		// single-day branch below reports that day's average and standard deviation instead. Min
		// and max are added in every mode.
		if ((from == null && to == null) || (from != null && to != null)) {

			// Anzahl Messungen
			int numberOfRecords = cursor.getCount();
			bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_messwerte_anzahl), String.valueOf(numberOfRecords));

			// Durchschnittliche Messungen / Tag
			int numerOfDaysWithValues = getNumberOfDaysWithValuesFromCursor(cursor);
			// Example: 9 readings spread over 3 distinct days give 9 / 3 = 3.0 readings per day.
			// With no rows the day count is 0, the division is skipped and 0 is shown.
			float readingsPerDay;
			if (numerOfDaysWithValues != 0) {
				readingsPerDay = (float) numberOfRecords / (float) numerOfDaysWithValues;
			} else {
				readingsPerDay = 0;
			}
			bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_messwerte_avg_pro_tag), nfOneFractionDigit().format(readingsPerDay));

			// Durchschnitt der letzten Wochen
			if ((from == null && to == null)) {

				// Durschnitt letzte 2 Wochen
				String avgZweiWochen = formatValueWithUnit(getBloodsugarAverageForPastWeeks(2, context), nf, einheit);
				// The rolling averages run their own queries that end at the current moment rather
				// than reading the cursor, which is why they appear only in all-time mode. Each
				// looks back that many weeks from now.
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_zwei_wochen), avgZweiWochen);

				// Durschnitt letzte 4 Wochen
				String avgVierWochen = formatValueWithUnit(getBloodsugarAverageForPastWeeks(4, context), nf, einheit);
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_vier_wochen), avgVierWochen);

				// Durschnitt letzte 6 Wochen
				String avgSechsWochen = formatValueWithUnit(getBloodsugarAverageForPastWeeks(6, context), nf, einheit);
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_sechs_wochen), avgSechsWochen);

				// Durschnitt letzte 8 Wochen
				String avgAchtWochen = formatValueWithUnit(getBloodsugarAverageForPastWeeks(8, context), nf, einheit);
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_acht_wochen), avgAchtWochen);

			}
			// Durchschnitt alle Messungen
			String avgAlle = formatValueWithUnit(getBloodsugarAverageFromCursor(cursor, context), nf, einheit);
			// The overall average reads the same cursor as the count, so in range mode it covers
			// only readings between from and to.
			bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_alle), avgAlle);

		} else if (from != null && to == null) {
			// Durchschnitt alle Messungen des einen Tages
			String avgAlle = formatValueWithUnit(getBloodsugarAverageFromCursor(cursor, context), nf, einheit);
			bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_avg_day), avgAlle);

			// Standardabweichung
			String devDay = context.getString(R.string.statistik_blutzucker_plusminus) + formatValueWithUnit(getBloodsugarDeviationFromCursor(cursor, context), nf, einheit);
			// The deviation is shown prefixed with the plus-minus string resource and in the same
			// unit as the average.
			bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_dev_day), devDay);
		}

		// Minimum + Maximum des Time Period
		float[] minMax = getBloodsugarMinMaxFromCursor(cursor, context);
		// Min and max come back as NaN when the cursor holds no reading, and formatValueWithUnit
		// then shows a zero in the unit.
		String min = formatValueWithUnit(minMax[0], nf, einheit);
		bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_min), min);
		String max = formatValueWithUnit(minMax[1], nf, einheit);
		bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_max), max);

		// HbA1C
		if ((from == null && to == null)) {

			// hba1c stays 0 when there is no reading in the past two months; that 0 is then
			// printed with the one-fraction-digit formatter and without a unit.
			float hba1c = 0.0f;
			float avgBloodsugarTwoMonths = getBloodsugarAverageForPastTwoMonths(context);

			// Durschnitt letzte 2 Monate / HbA1C
			if (!Float.isNaN(avgBloodsugarTwoMonths)) {
				// in mg/dl (Einheit 0) konvertieren
				float avgBloodsugarTwoMonthsMgDl = Util.getInstance().convertBlutzucker(context, getBloodsugarAverageForPastTwoMonths(context), BlutzuckerEinheit.getInstance().get(context), BlutzuckerEinheit.Values.MG_DL);
				// The two-month average, held in the preferred unit, is converted to mg/dl, so the
				// value handed to Util.getHbA1c is in mg/dl whichever unit is set.
				hba1c = Util.getInstance().getHbA1c(avgBloodsugarTwoMonthsMgDl);
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_hba1c), Util.getInstance().formatHbA1c(hba1c));
			} else {
				bloodsugarStatistics.put(context.getString(R.string.statistik_blutzucker_hba1c), nfOneFractionDigit().format(hba1c));
			}
		}

		// Cursor schliessen
		cursor.close();

		return bloodsugarStatistics;
	}

	/**
	 * Mahlzeitstatistik
	 */
	private static HashMap<String, String> getMealStatistics(Long from, Long to, Context context) {

		// Same mode scheme as blood sugar: all time, single local day (from only), or inclusive
		// range (from and to).
		HashMap<String, String> mealStatistics = new LinkedHashMap<String, String>();
		NumberFormat nf = Util.getMahlzeitWertFormatter(Locale.getDefault(), MahlzeitEinheit.getInstance().get(context));

		// Einheit
		String einheit = MahlzeitEinheit.getInstance().getEinheitString(context);

		String selection = "";
		if (from == null && to == null) {
			selection = String.format("%s IS NOT NULL AND %s IS NULL", "mahlzeit_wert", "client_deleted_utc_millis");
		} else if (from != null && to == null) {
			selection = String.format("%s IS NOT NULL AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", "mahlzeit_wert", "client_deleted_utc_millis",
					"datum", from);
			Log.d(LOG_TAG, String.format("sql: %s", selection));

		} else if (from != null && to != null) {
			selection = String.format("%s IS NOT NULL AND %s IS NULL AND %s >= %d  AND %s <= %d", "mahlzeit_wert", "client_deleted_utc_millis", "datum", from, "datum", to);
			Log.d(LOG_TAG, String.format("sql: %s", selection));
		}

		Cursor cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, null, selection, null, "datum ASC");

		// The average per day divides the converted meal sum by the number of distinct days that
		// have a meal entry, not by the length of the period. Example: 300 in total over 2 days
		// with entries gives 150, even if the range spans 7 days.
		if ((from == null && to == null) || (from != null && to != null)) {
			// Durchschnittliche Nahrung / Tag
			int numerOfDaysWithValues = getNumberOfDaysWithValuesFromCursor(cursor);
			String avgString;
			if (numerOfDaysWithValues > 0) {
				float sum = getMealSumFromCursor(cursor, context);
				float avgMealPerDay = sum / (float) numerOfDaysWithValues;
				avgString = formatValueWithUnit(avgMealPerDay, nf, einheit);
			} else {
				// No day with entries gives NaN, which is printed as zero in the meal unit.
				avgString = formatValueWithUnit(Float.NaN, nf, einheit);
			}
			mealStatistics.put(context.getString(R.string.statistik_mahlzeit_avg), avgString);

			// Minimum + Maximum
			float[] minMax = getMealMinMaxFromCursor(cursor, context);
			String minString = formatValueWithUnit(minMax[0], nf, einheit);
			mealStatistics.put(context.getString(R.string.statistik_mahlzeit_min), minString);
			String maxString = formatValueWithUnit(minMax[1], nf, einheit);
			mealStatistics.put(context.getString(R.string.statistik_mahlzeit_max), maxString);

		} else if (from != null && to == null) {

			// ausgewaehlter Tag: Mahlzeit gesamt
			float totalMeal = getMealTotalFromCursor(cursor, context);
			// The single-day total sums every converted meal value of that day; a day without
			// meals gives 0.
			String totalString = formatValueWithUnit(totalMeal, nf, einheit);
			mealStatistics.put(context.getString(R.string.statistik_mahlzeit_total), totalString);
		}

		// Cursor schliessen
		cursor.close();

		return mealStatistics;
	}

	/**
	 * Insulinstatistik
	 */
	private static HashMap<String, String> getInsulinStatistics(Long from, Long to, Context context) {

		// Insulin figures come from SQL aggregates rather than from a shared cursor, and each
		// helper opens and closes its own database connection.
		HashMap<String, String> insulinStatistics = new LinkedHashMap<String, String>();
		NumberFormat nf = Util.getInsulinWertFormatter(Locale.getDefault());

		// Einheit
		String einheit = context.getString(R.string.insulin_einheit);

		// In all-time mode, basal figures and the basal-bolus ratio are left out for pump therapy.
		// Correction figures appear only when correction insulin is tracked separately.
		if (from == null && to == null) {
			if (!Therapieform.getInstance().isPumpe(context)) {
				// Basal Durchschnitt pro Gabe
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_basal_per_intake), formatValueWithUnit(getInsulinAveragePerIntake(InsulinType.BASAL, context), nf, einheit));
				// Basal Durchschnitt pro Tag
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_basal_per_day), formatValueWithUnit(getInsulinAveragePerDay(InsulinType.BASAL, context), nf, einheit));
			}

			// Bolus Durchschnitt pro Gabe
			insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_bolus_per_intake), formatValueWithUnit(getInsulinAveragePerIntake(InsulinType.BOLUS, context), nf, einheit));
			// Bolus Durchschnitt pro Tag
			insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_bolus_per_day), formatValueWithUnit(getInsulinAveragePerDay(InsulinType.BOLUS, context), nf, einheit));

			if (KorrekturinsulinExtraVerwalten.getInstance().get(context)) {
				// Korrektur Durchschnitt pro Gabe
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_korrektur_per_intake), formatValueWithUnit(getInsulinAveragePerIntake(InsulinType.KORREKTUR, context), nf, einheit));
				// Korrektur Durchschnitt pro Tag
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_korrektur_per_day), formatValueWithUnit(getInsulinAveragePerDay(InsulinType.KORREKTUR, context), nf, einheit));
			}
			// Basal-Bolus Ratio
			if (!Therapieform.getInstance().isPumpe(context)) {
				float basal = getInsulinSum(InsulinType.BASAL, context);
				float bolus = getInsulinSum(InsulinType.BOLUS, context);
				float korrektur = getInsulinSum(InsulinType.KORREKTUR, context);
				// Example: basal 20 U, bolus 15 U and correction 5 U give 20 / (15 + 5) = 1.0.
				// When bolus plus correction is 0, float division yields Infinity (basal above 0)
				// or NaN (basal 0) instead of throwing, and both are shown as 0.
				float ratio = basal / (bolus + korrektur);
				if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
					ratio = 0;
				}
				insulinStatistics.put(context.getString(R.string.statistik_insulin_basal_bolus_ratio), nfOneFractionDigit().format(ratio));
			}
		} else if (from != null && to == null) {
			// Single-day mode shows totals for that local day rather than averages, and no ratio.
			if (!Therapieform.getInstance().isPumpe(context)) {
				insulinStatistics.put(context.getString(R.string.statistik_insulin_total_basal_on_day), formatValueWithUnit(getInsulinTotalOnDay(InsulinType.BASAL, context, from), nf, einheit));
			}

			insulinStatistics.put(context.getString(R.string.statistik_insulin_total_bolus_on_day), formatValueWithUnit(getInsulinTotalOnDay(InsulinType.BOLUS, context, from), nf, einheit));

			if (KorrekturinsulinExtraVerwalten.getInstance().get(context)) {
				insulinStatistics.put(context.getString(R.string.statistik_insulin_total_korrektur_on_day), formatValueWithUnit(getInsulinTotalOnDay(InsulinType.KORREKTUR, context, from), nf, einheit));
			}

		} else if (from != null && to != null) {

			// Range mode mirrors the all-time figures, but every aggregate is restricted to datum
			// between from and to, both inclusive.
			if (!Therapieform.getInstance().isPumpe(context)) {
				// Basal Durchschnitt pro Gabe
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_basal_per_intake), formatValueWithUnit(getInsulinAveragePerIntakeForTimePeriod(InsulinType.BASAL, context, from, to), nf, einheit));
				// Basal Durchschnitt pro Tag
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_basal_per_day), formatValueWithUnit(getInsulinAveragePerDayForTimePeriod(InsulinType.BASAL, context, from, to), nf, einheit));
			}

			// Bolus Durchschnitt pro Gabe
			insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_bolus_per_intake), formatValueWithUnit(getInsulinAveragePerIntakeForTimePeriod(InsulinType.BOLUS, context, from, to), nf, einheit));
			// Bolus Durchschnitt pro Tag
			insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_bolus_per_day), formatValueWithUnit(getInsulinAveragePerDayForTimePeriod(InsulinType.BOLUS, context, from, to), nf, einheit));

			if (KorrekturinsulinExtraVerwalten.getInstance().get(context)) {
				// Korrektur Durchschnitt pro Gabe
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_korrektur_per_intake), formatValueWithUnit(getInsulinAveragePerIntakeForTimePeriod(InsulinType.KORREKTUR, context, from, to), nf, einheit));
				// Korrektur Durchschnitt pro Tag
				insulinStatistics.put(context.getString(R.string.statistik_insulin_avg_korrektur_per_day), formatValueWithUnit(getInsulinAveragePerDayForTimePeriod(InsulinType.KORREKTUR, context, from, to), nf, einheit));
			}

			// Basal-Bolus Ratio
			if (!Therapieform.getInstance().isPumpe(context)) {
				float basal = getInsulinSumForTimePeriod(InsulinType.BASAL, context, from, to);
				float bolus = getInsulinSumForTimePeriod(InsulinType.BOLUS, context, from, to);
				float korrektur = getInsulinSumForTimePeriod(InsulinType.KORREKTUR, context, from, to);
				float ratio = basal / (bolus + korrektur);
				if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
					ratio = 0;
				}
				insulinStatistics.put(context.getString(R.string.statistik_insulin_basal_bolus_ratio), nfOneFractionDigit().format(ratio));
			}

		}

		return insulinStatistics;
	}

	/**
	 * Gewichtsstatistik
	 */
	private static HashMap<String, String> getWeightStatistics(Long from, Long to, Context context) {

		// Weight is only queried for all time and for a from/to range; there is no single-day
		// selection here.
		HashMap<String, String> weightStatistics = new LinkedHashMap<String, String>();
		NumberFormat nf = Util.getGewichtWertFormatter(Locale.getDefault(), GewichtEinheit.getInstance().get(context));

		// Einheit
		String einheit = GewichtEinheit.getInstance().getEinheitString(context);

		Cursor cursor = null;
		if (from == null && to == null) {
			cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, null, String.format("%s IS NOT NULL AND %s IS NULL", "gewicht_wert", "client_deleted_utc_millis"), null, "datum ASC");
		} else if (from != null && to != null) {
			cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, null, String.format("%s IS NOT NULL AND %s IS NULL  AND %s >= %d  AND %s <= %d ", "gewicht_wert", "client_deleted_utc_millis",
					"datum", from, "datum", to), null, "datum ASC");
		}

		// Durchschnitt alle Messungen
		String avgString = formatValueWithUnit(getWeightAverageFromCursor(cursor, context), nf, einheit);
		// The average and the min/max below read the same cursor; each helper rewinds it before
		// its pass.
		weightStatistics.put(context.getString(R.string.statistik_gewicht_avg), avgString);

		// Minimum + Maximum
		float[] minMax = getWeightMinMaxFromCursor(cursor, context);
		// Index 0 of minMax is the minimum and index 1 the maximum, NaN when no weight was found.
		String minString = formatValueWithUnit(minMax[0], nf, einheit);
		weightStatistics.put(context.getString(R.string.statistik_gewicht_min), minString);
		String maxString = formatValueWithUnit(minMax[1], nf, einheit);
		weightStatistics.put(context.getString(R.string.statistik_gewicht_max), maxString);

		// Cursor schliessen
		cursor.close();

		return weightStatistics;
	}

	/***
	 * Kennzeichnung Statistik fuer einen Tag
	 * 
	 * @param date
	 *            Datum
	 * @param context
	 *            Context
	 */
	private static HashMap<String, String> getLabelStatistics(Long date, Context context) {

		// Counts, for one day, how often each label occurs among the entries, keyed by the label's
		// display name.
		HashMap<String, String> labelStatistic = new LinkedHashMap<String, String>();

		// Projection (Spaltennamen/Array)
		String[] projection = new String[] { "kennzeichnungen" };

		// Only rows that have labels and fall on the same local day as date are selected, and only
		// the kennzeichnungen column is fetched.
		String selection = String.format("%s IS NOT NULL AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", "kennzeichnungen", "client_deleted_utc_millis", "datum",
				date);
		Log.d(LOG_TAG, String.format("sql: %s", selection));

		Cursor cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, projection, selection, null, "datum ASC");

		// Maps each label id to the number of entries that carry it. Example: entries with ids {1,
		// 2} and {2} give 1 → 1 and 2 → 2, so an entry with several labels counts once for each of
		// them.
		HashMap<Long, Integer> labelMap = new HashMap<Long, Integer>();
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("kennzeichnungen"))) {
				String kennzeichnung = cursor.getString(cursor.getColumnIndex("kennzeichnungen"));
				// The stored string is decoded into a set of ids, so a single entry contributes
				// each id at most once.
				Set<Long> ids = Kennzeichnung.convertPersistenceStringToSelectedIds(kennzeichnung);
				for (Long id : ids) {
					if (labelMap.get(id) != null) {
						int value = labelMap.get(id);
						labelMap.put(id, value + 1);
					} else {
						labelMap.put(id, 1);
					}
				}
			}
		}

		HashMap<String, String> labelNameValueMap = new HashMap<String, String>();
		// Ids are resolved to their label type and then to a display name; the name becomes the
		// key and the count, as a decimal string, the value.
		HashMap<Long, Integer> idToLabel = Kennzeichnung.getMapKennzeichnungIdToKennzeichnungTyp(context);
		for (Long labelId : labelMap.keySet()) {
			int label = idToLabel.get(labelId);
			labelStatistic.put(Kennzeichnung.getName(label, context), labelMap.get(labelId).toString());
		}

		cursor.close();

		return labelStatistic;
	}

	/**
	 * Blutdruckstatistik
	 */
	private static HashMap<String, String> getBloodpressureStatistics(Long from, Long to, Context context) {

		// The sums are kept as int, and no sort order is requested because only totals and the row
		// count are needed.
		HashMap<String, String> bloodpressureStatistics = new HashMap<String, String>();
		int diastolischSum = 0;
		int systolischSum = 0;

		String[] projection = new String[] { "blutdruck_diastolisch", "blutdruck_systolisch" };
		String selection = null;
		if (from == null && to == null) {
			// Only rows with both diastolic and systolic present are counted, so a half-filled
			// reading does not skew either average.
			selection = String.format("(%s IS NOT NULL AND %s IS NOT NULL) AND %s IS NULL", "blutdruck_diastolisch", "blutdruck_systolisch", "client_deleted_utc_millis");
		} else if (from != null && to == null) {
			selection = String.format("(%s IS NOT NULL AND %s IS NOT NULL) AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", "blutdruck_diastolisch", "blutdruck_systolisch", "client_deleted_utc_millis",
					"datum", from);
		} else if (from != null && to != null) {
			selection = String.format("(%s IS NOT NULL AND %s IS NOT NULL) AND %s IS NULL AND %s >= %d AND %s <= %d", "blutdruck_diastolisch", "blutdruck_systolisch", "client_deleted_utc_millis",
					"datum", from, "datum", to);
		}
		Cursor cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, projection, selection, null, null);

		// moveToFirst returns false on an empty result, so the do/while body never runs without a
		// current row.
		if (cursor.moveToFirst()) {
			do {
				diastolischSum += cursor.getInt(cursor.getColumnIndex("blutdruck_diastolisch"));
				systolischSum += cursor.getInt(cursor.getColumnIndex("blutdruck_systolisch"));
			} while (cursor.moveToNext());
		}

		// These defaults are shown when no row matches.
		String avgBloodpressure = "0/0" + " " + context.getString(R.string.mm_hg);
		String avgArterialPressure = "0.0" + " " + context.getString(R.string.mm_hg);
		if (cursor.getCount() != 0) {
			// Example: readings 121/80 and 130/91 give sys 125.5 and dia 85.5. The (int) casts
			// below truncate these to 125 and 85, joined by the separator string. Mean arterial
			// pressure uses the unrounded values: 85.5 + 40 / 3 ≈ 98.8, formatted with one decimal
			// in the default locale.
			double sys = ((double) systolischSum / (double) cursor.getCount());
			double dia = ((double) diastolischSum / (double) cursor.getCount());

			avgBloodpressure = String.format("%d%s%d %s", (int) sys, context.getString(R.string.blutdruck_trennzeichen), (int) dia, context.getString(R.string.mm_hg));
			// mittlerer arterieller Druck: diastolisch + (systolisch - diastolisch) / 3
			avgArterialPressure = String.format("%.1f %s", (((sys - dia) / 3) + dia), context.getString(R.string.mm_hg));
		}

		// Cursor schliessen
		cursor.close();

		bloodpressureStatistics.put(context.getString(R.string.statistics_bloodpressure_avg), avgBloodpressure);
		bloodpressureStatistics.put(context.getString(R.string.statistics_bloodpressure_mean_arterial), avgArterialPressure);

		return bloodpressureStatistics;
	}

	/**
	 * Minimum + Maximum Blutzucker erfassen und zurueckgeben. Dabei werden die
	 * Blutzuckerwerte von der Einheit des Datensatzes in die eingestellte Einheit
	 * konvertiert
	 */
	private static float[] getBloodsugarMinMaxFromCursor(Cursor cursor, Context context) {
		// Rewinding to -1 lets the moveToNext loop start at the first row, wherever earlier
		// helpers left the cursor. MAX_VALUE and MIN_VALUE mark that no value has been seen yet;
		// if either is unchanged after the loop, NaN is returned and the caller prints zero.
		cursor.moveToPosition(-1);
		float minBloodsugar = Float.MAX_VALUE;
		float maxBloodsugar = Float.MIN_VALUE;
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("blutzucker_wert"))) {
				float blutzucker = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
				int blutzuckerEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
				// Each row carries its own unit, and every value is converted to the preferred
				// unit before it is compared, so rows stored in different units are ranked on one
				// scale.
				float blutzuckerConverted = Util.getInstance().convertBlutzucker(context, blutzucker,
						blutzuckerEinheitDatensatz, BlutzuckerEinheit.getInstance().get(context));
				minBloodsugar = Math.min(minBloodsugar, blutzuckerConverted);
				maxBloodsugar = Math.max(maxBloodsugar, blutzuckerConverted);
			}
		}
		// Index 0 holds the minimum and index 1 the maximum, which is the order the callers read
		// them in.
		return new float[] { (minBloodsugar == Float.MAX_VALUE) ? Float.NaN : minBloodsugar,
				(maxBloodsugar == Float.MIN_VALUE) ? Float.NaN : maxBloodsugar };
	}

	/**
	 * Minimum + Maximum Mahlzeit erfassen und zurueckgeben. Dabei werden die
	 * Mahlzeitwerte von der Einheit des Datensatzes in die eingestellte Einheit
	 * konvertiert
	 */
	private static float[] getMealMinMaxFromCursor(Cursor cursor, Context context) {
		// Same scheme as the blood sugar min/max, applied to meal values converted to the
		// preferred meal unit.
		cursor.moveToPosition(-1);
		float minMeal = Float.MAX_VALUE;
		float maxMeal = Float.MIN_VALUE;
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("mahlzeit_wert"))) {
				float mahlzeit = cursor.getFloat(cursor.getColumnIndex("mahlzeit_wert"));
				int mahlzeitEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("mahlzeit_einheit"));
				float mahlzeitConverted = Util.getInstance().convertMahlzeit(context, mahlzeit,
						mahlzeitEinheitDatensatz, MahlzeitEinheit.getInstance().get(context));
				minMeal = Math.min(minMeal, mahlzeitConverted);
				maxMeal = Math.max(maxMeal, mahlzeitConverted);
			}
		}
		return new float[] { (minMeal == Float.MAX_VALUE) ? Float.NaN : minMeal,
				(maxMeal == Float.MIN_VALUE) ? Float.NaN : maxMeal };
	}

	/**
	 * Mahlzeit Total fuer einen Tag (Summe). Dabei werden die Mahlzeitwerte von der Einheit des
	 * Datensatzes in die eingestellte Einheit konvertiert
	 */
	private static float getMealTotalFromCursor(Cursor cursor, Context context) {
		// Sums every converted meal value in the cursor after rewinding it; no rows give 0.
		cursor.moveToPosition(-1);
		float totalMeal = 0.0f;
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("mahlzeit_wert"))) {
				totalMeal += Util.getInstance().convertMahlzeit(context, cursor.getFloat(cursor.getColumnIndex("mahlzeit_wert")),
						cursor.getInt(cursor.getColumnIndex("mahlzeit_einheit")), MahlzeitEinheit.getInstance().get(context));
			}
		}
		return totalMeal;
	}

	/**
	 * Minimum + Maximum Gewicht erfassen und zurueckgeben. Dabei werden die Gewichtwerte von
	 * der Einheit des Datensatzes in die eingestellte Einheit konvertiert
	 */
	private static float[] getWeightMinMaxFromCursor(Cursor cursor, Context context) {
		// Same sentinel scheme as the other min/max helpers, applied to weights converted to the
		// preferred weight unit.
		cursor.moveToPosition(-1);
		float minWeight = Float.MAX_VALUE;
		float maxWeight = Float.MIN_VALUE;
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("gewicht_wert"))) {
				float gewicht = cursor.getFloat(cursor.getColumnIndex("gewicht_wert"));
				int gewichtEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("gewicht_einheit"));
				float gewichtConverted = Util.getInstance().convertGewicht(context, gewicht, gewichtEinheitDatensatz,
						GewichtEinheit.getInstance().get(context));
				minWeight = Math.min(minWeight, gewichtConverted);
				maxWeight = Math.max(maxWeight, gewichtConverted);
			}
		}
		return new float[] { (minWeight == Float.MAX_VALUE) ? Float.NaN : minWeight,
				(maxWeight == Float.MIN_VALUE) ? Float.NaN : maxWeight };
	}

	/**
	 * Erfasst Mittelwert Blutzucker fuer die letzten Wochen
	 */
	private static float getBloodsugarAverageForPastWeeks(int weeks, Context context) {
		// Example: weeks = 2 subtracts 14 days from the current date and time, so the window is
		// the last 14 × 24 hours, not whole calendar days.
		Date today = new Date();
		Date past = DateUtils.addWeeks(today, -weeks);

		return getBloodsugarAverageSince(past, context);
	}

	/**
	 * Erfasst Mittelwert Blutzucker fuer die letzten 2 Monate (HbA1C)
	 */
	private static float getBloodsugarAverageForPastTwoMonths(Context context) {
		// addMonths goes back by calendar months, so the window is between 59 and 62 days long
		// depending on the months involved.
		Date past = DateUtils.addMonths(new Date(), -2);
		return getBloodsugarAverageSince(past, context);
	}

	/**
	 * Erfasst Mittelwert Blutzucker seit einem bestimmten Datum
	 */
	private static float getBloodsugarAverageSince(Date fromDate, Context context) {
		// The strict > leaves out a row exactly at fromDate, and there is no upper bound on datum.
		// This method owns the cursor and closes it after averaging.
		Cursor cursor = context.getContentResolver().query(ViewTagebuch.CONTENT_URI, null,
				String.format("%s IS NOT NULL AND %s IS NULL" +
						" AND %s > %d",
						"blutzucker_wert",
						"client_deleted_utc_millis",
						"datum",
						fromDate.getTime()), null, "datum ASC");
		float average = getBloodsugarAverageFromCursor(cursor, context);
		cursor.close();

		return average;
	}

	/**
	 * Gibt den Mittelwert der Blutzucker zurueck. Dabei werden die Blutzuckerwerte von der Einheit
	 * des Datensatzes in die eingestellte Einheit konvertiert
	 */
	private static float getBloodsugarAverageFromCursor(Cursor cursor, Context context) {
		// Readings are collected into a list in the preferred unit and averaged by
		// calculateAverage; an empty cursor yields NaN.
		cursor.moveToPosition(-1);
		List<Float> values = new ArrayList<Float>();
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("blutzucker_wert"))) {
				float blutzucker = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
				int blutzuckerEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
				float blutzuckerConverted = Util.getInstance().convertBlutzucker(context, blutzucker,
						blutzuckerEinheitDatensatz, BlutzuckerEinheit.getInstance().get(context));
				values.add(blutzuckerConverted);
			}
		}
		return calculateAverage(values);
	}

	/***
	 * Erzeugt die Standardabweichung pro Tag. Dabei werden die Blutzuckerwerte von der Einheit
	 * des Datensatzes in die eingestellte Einheit konvertiert
	 * 
	 * @param cursor
	 *            Cursor
	 * @param context
	 *            Context
	 * @return Standardabweichung Blutzucker
	 */
	private static float getBloodsugarDeviationFromCursor(Cursor cursor, Context context) {
		// Readings are collected in the preferred unit, as for the average, so the deviation is in
		// the same unit as the day's average.
		cursor.moveToPosition(-1);
		List<Float> values = new ArrayList<Float>();
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("blutzucker_wert"))) {
				float blutzucker = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
				int blutzuckerEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
				float blutzuckerConverted = Util.getInstance().convertBlutzucker(context, blutzucker,
						blutzuckerEinheitDatensatz, BlutzuckerEinheit.getInstance().get(context));
				values.add(blutzuckerConverted);
			}
		}

		// This is the population standard deviation, dividing by n. Example: 100, 120 and 140 give
		// mean 120 and squared deviations 400 + 0 + 400 = 800; 800 / 3 ≈ 266.7, and its square
		// root is ≈ 16.3. With no readings the mean is NaN and 0 / 0 is NaN too, so zero is shown.
		float meanValue = calculateAverage(values);
		float deviation = 0;

		for (int i = 0; i < values.size(); i++) {
			float diff = values.get(i) - meanValue;
			deviation += (values.get(i) - meanValue) * diff;
		}

		return (float) Math.sqrt(deviation / values.size());
	}

	/**
	 * Gibt den Mittelwert des Gewichts zurueck. Dabei werden die Gewichtwerte von der Einheit
	 * des Datensatzes in die eingestellte Einheit konvertiert
	 */
	private static float getWeightAverageFromCursor(Cursor cursor, Context context) {
		// Weights are converted to the preferred unit before averaging; no rows give NaN.
		cursor.moveToPosition(-1);
		List<Float> values = new ArrayList<Float>();
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("gewicht_wert"))) {
				float gewicht = cursor.getFloat(cursor.getColumnIndex("gewicht_wert"));
				int gewichtEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("gewicht_einheit"));
				float gewichtConverted = Util.getInstance().convertGewicht(context, gewicht, gewichtEinheitDatensatz,
						GewichtEinheit.getInstance().get(context));
				values.add(gewichtConverted);
			}
		}
		return calculateAverage(values);
	}

	/**
	 * Bestimmt die durchschnittliche Insulingabe pro Gabe, z.B. fuer Basal oder Bolus
	 */
	private static Float getInsulinAveragePerIntake(InsulinType insulinType, Context context) {

		// SQL AVG over the eintrag table's column for this insulin type, skipping nulls and
		// client-deleted rows. SQLite's AVG yields NULL when no row matches; that NULL is returned
		// as null and shown as zero.
		Float res = null;

		// The column name comes from Eintrag because this query runs on the eintrag table, whereas
		// the per-day queries use ViewTagebuch's column name on view_tagebuch.
		String col = Eintrag.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = String.format(" SELECT AVG (%s) ", col) + String.format(" FROM %s ", "eintrag")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL", col, "client_deleted_utc_millis");
		Log.d(LOG_TAG, String.format("sql: %s", sql));

		Cursor cursor = db.rawQuery(sql, null);
		// An aggregate without GROUP BY always returns exactly one row, so moveToFirst succeeds
		// even when no data matches.
		cursor.moveToFirst();

		res = (!cursor.isNull(0)) ? cursor.getFloat(0) : null;

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		// Helper, database and cursor are created per call and closed here, so every insulin
		// statistic opens its own connection.
		db.close();
		dbHelper.close();

		return res;

	}

	/**
	 * Bestimmt die durchschnittliche Insulingabe pro Gabe fuer einen bestimmten Zeitraum, z.B. fuer Basal oder Bolus
	 *
	 * @param insulinType
	 *            Insulintyp
	 * @param context
	 *            Context
	 * @param from
	 *            von
	 * @param to
	 *            bis
	 * @return Durchschnittliche Insulingabe pro Gabe (z.B. fuer Basal oder Bolus)
	 */
	private static Float getInsulinAveragePerIntakeForTimePeriod(InsulinType insulinType, Context context, Long from, Long to) {

		// Same as the all-time average per intake, restricted to datum between from and to, both
		// inclusive.
		Float res = null;

		String col = Eintrag.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = String.format(" SELECT AVG (%s) ", col) + String.format(" FROM %s ", "eintrag")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL  AND %s >= %d  AND %s <= %d ", col,
						"client_deleted_utc_millis", "datum", from, "datum", to);
		Log.d(LOG_TAG, String.format("sql: %s", sql));

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		res = cursor.isNull(0) ? null : cursor.getFloat(0);

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		db.close();
		dbHelper.close();

		return res;

	}

	/**
	 * Bestimmt die durchschnittliche Insulinsumme pro Tag, z.B. fuer Basal oder Bolus
	 */
	private static Float getInsulinAveragePerDay(InsulinType insulinType, Context context) {

		// Average of daily totals for one insulin type over all non-deleted entries.
		Float res = null;

		String col = ViewTagebuch.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Tagessummen bilden und daraus den Mittelwert berechnen
		String sql = " SELECT AVG (summe_des_tages)  FROM (  SELECT "
				+ String.format(" SUM (%s) AS summe_des_tages", col)
				+ String.format(" FROM %s ", "view_tagebuch")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL", col, "client_deleted_utc_millis")
				+ String.format(" GROUP BY %s)", "tag");

		// The inner query sums the column per value of tag, giving one total per day that has
		// entries, and the outer AVG averages those totals. Example: day totals of 10 U and 14 U
		// give 12 U. Days without an entry of that type are not rows of the inner query and do not
		// lower the average.
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		res = (!cursor.isNull(0)) ? cursor.getFloat(0) : null;

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		db.close();
		dbHelper.close();

		return res;
	}

	/**
	 * Bestimmt die durchschnittliche Insulinsumme pro Tag fuer einen bestimmten Zeitraum, z.B. fuer
	 * Basal oder Bolus
	 *
	 * @param insulinType
	 *            Insulintyp
	 * @param context
	 *            Context
	 * @param from
	 *            von
	 * @param to
	 *            bis
	 * @return Durchschnittliche Insulinsumme pro Tag (z.B. fuer Basal oder Bolus)
	 */
	private static Float getInsulinAveragePerDayForTimePeriod(InsulinType insulinType, Context context, Long from,
			Long to) {

		// The range filter is applied before grouping, so a day cut by from or to contributes only
		// the part of its total that lies inside the range.
		Float res = null;

		String col = ViewTagebuch.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Tagessummen bilden und daraus den Mittelwert berechnen
		String sql = " SELECT AVG (summe_des_tages)  FROM (  SELECT "
				+ String.format(" SUM (%s) AS summe_des_tages", col)
				+ String.format(" FROM %s ", "view_tagebuch")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL  AND %s >= %d  AND %s <= %d", col,
						"client_deleted_utc_millis", "datum", from, "datum", to)
				+ String.format(" GROUP BY %s)", "tag");

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		res = cursor.isNull(0) ? null : cursor.getFloat(0);

		cursor.close();
		db.close();
		dbHelper.close();

		return res;
	}

	/**
	 * Bestimmt die Summe des Insulins an einem Tag, z.B. fuer Basal oder Bolus
	 */
	private static Float getInsulinTotalOnDay(InsulinType insulinType, Context context, Long date) {

		// Sums the type's values on the local calendar day of date. SUM yields NULL when nothing
		// matches, which is returned as null and printed as zero.
		Float res = null;

		String col = ViewTagebuch.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = " SELECT " + String.format(" SUM (%s)", col) + String.format(" FROM %s ", "view_tagebuch")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", col, "client_deleted_utc_millis", "datum", date);

		Log.d(LOG_TAG, String.format("sql: %s", sql));

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		res = (!cursor.isNull(0)) ? cursor.getFloat(0) : null;

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		db.close();
		dbHelper.close();

		return res;

	}

	/**
	 * Erzeugt Mahlzeitsumme. Dabei werden die Mahlzeitwerte von der Einheit des Datensatzes in
	 * die eingestellte Einheit konvertiert
	 */
	private static float getMealSumFromCursor(Cursor cursor, Context context) {
		// Sums the cursor's meal values in the preferred unit after rewinding; no rows give 0.
		cursor.moveToPosition(-1);
		float sum = 0.0f;
		while (cursor.moveToNext()) {
			if (!cursor.isNull(cursor.getColumnIndex("mahlzeit_wert"))) {
				float mahlzeit = cursor.getFloat(cursor.getColumnIndex("mahlzeit_wert"));
				int mahlzeitEinheitDatensatz = cursor.getInt(cursor.getColumnIndex("mahlzeit_einheit"));
				float mahlzeitConverted = Util.getInstance().convertMahlzeit(context, mahlzeit,
						mahlzeitEinheitDatensatz, MahlzeitEinheit.getInstance().get(context));
				sum += mahlzeitConverted;
			}
		}
		return sum;
	}

	/**
	 * Ermittelt die Insulinsumme, z.B. fuer Basal oder Bolus
	 * 
	 * @param insulinType
	 *            Insulintyp
	 * @param context
	 *            Context
	 * @return Insulinsumme
	 */
	private static float getInsulinSum(InsulinType insulinType, Context context) {

		// Unlike the average helpers, this returns a primitive: a NULL sum, when no rows match,
		// becomes 0, so the basal-bolus ratio always gets a number to divide.
		float res = 0;

		String col = Eintrag.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = String.format(" SELECT SUM (%s) ", col) + String.format(" FROM %s ", "eintrag")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL", col, "client_deleted_utc_millis");
		Log.d(LOG_TAG, String.format("sql: %s", sql));

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();

		res = cursor.isNull(0) ? 0 : cursor.getFloat(0);

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		db.close();
		dbHelper.close();

		return res;
	}

	/**
	 * Ermittelt die Insulinsumme fuer einen bestimmten Zeitraum, z.B. fuer Basal oder Bolus
	 */
	private static float getInsulinSumForTimePeriod(InsulinType insulinType, Context context, Long from, Long to) {

		// Same as getInsulinSum, restricted to datum between from and to, both inclusive.
		float res = 0;

		String col = Eintrag.getFieldInsulinWertByInsulinType(insulinType);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = String.format(" SELECT SUM (%s) ", col) + String.format(" FROM %s ", "eintrag")
				+ String.format(" WHERE %s IS NOT NULL AND %s IS NULL  AND %s >= %d  AND %s <= %d", col,
						"client_deleted_utc_millis", "datum", from, "datum", to);

		Log.d(LOG_TAG, String.format("sql: %s", sql));

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();

		res = cursor.isNull(0) ? 0 : cursor.getFloat(0);

		// Cursor/DB/DBHelper schliessen
		cursor.close();
		db.close();
		dbHelper.close();

		return res;
	}

	/**
	 * Erfasst die Anzahl der Tage wo Werte eingetragen wurden
	 */
	private static int getNumberOfDaysWithValuesFromCursor(Cursor cursor) {
		// A day is counted each time a row's date is not the same calendar day as the last counted
		// one. Because rows are ordered by datum ascending, rows of one day are adjacent and each
		// day is counted once. Example: rows at 08:00 and 20:00 on one day and at 07:00 the next
		// give 2.
		cursor.moveToPosition(-1);
		int days = 0;
		if (cursor.getCount() != 0) {
			// lastDate starts at time 0, so the first row normally differs from it and counts as
			// the first day.
			Date lastDate = new Date(0);
			while (cursor.moveToNext()) {
				Date currentDate = new Date(cursor.getLong(cursor.getColumnIndex("datum")));
				if (!DateUtils.isSameDay(lastDate, currentDate)) {
					days++;
					lastDate = currentDate;
				}
			}
		}
		return days;
	}

	/**
	 * Berechnet den Mittelwert aus einer Liste
	 */
	private static float calculateAverage(List<Float> values) {
		// An empty list yields NaN instead of dividing by zero; callers pass that NaN to
		// formatValueWithUnit, which prints zero.
		float average;
		if (values.size() == 0) {
			average = Float.NaN;
		} else {
			float sum = 0.0f;
			for (float value : values) {
				sum += value;
			}
			average = sum / (float) values.size();
		}

		return average;
	}

	/**
	 * Formatiert den uebergebenen Wert mittels dem uebergebenen Formatter und haengt die Einheit
	 * an. Beispiel: "3.5 U"
	 */
	private static String formatValueWithUnit(Float value, NumberFormat nf, String unit) {
		// Null, from the insulin SQL helpers, and NaN, from the cursor helpers, are both printed
		// as the formatter's zero followed by the unit, separated by one space.
		if (value != null && !Float.isNaN(value)) {
			return String.format("%s %s", nf.format(value), unit);
		} else {
			return String.format("%s %s", nf.format(0.0f), unit);
		}
	}
}
