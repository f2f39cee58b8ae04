/*
 * Holds the unit setting as an int with a sync timestamp and reads MG_DL when unset. Changing the
 * unit also converts three stored BigDecimal preferences: BlutzuckerZielbereichVon,
 * BlutzuckerZielbereichBis and BlutzuckerZielwert. Each is read with its default, multiplied by a
 * factor from Util, rounded and written back, which restamps their shared timestamp key.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BlutzuckerEinheit extends AbstractSyncableIntPreference {

	public static final String KEY = "blutzuckerEinheit";

	private static BlutzuckerEinheit instance;

	public static BlutzuckerEinheit getInstance() {
		if (instance == null) {
			instance = new BlutzuckerEinheit();
		}
		return instance;
	}

	public class Values {
		public static final int MG_DL = 0;
		public static final int MMOL_L = 1;
	}

	@Override
	public Integer get(Context context) {
		Integer result = super.get(context);
		if (result == null) {
			return Values.MG_DL;
		} else {
			return result;
		}
	}

	@Override
	public void set(Context context, int value) {
		// Uses the defaulted get, so choosing MG_DL while nothing is stored counts as no change,
		// and neither the unit nor any of the three values is written.
		if (!(get(context) == value)) {
			super.set(context, value);

			// Konvertiere die Zielbereiche entsprechend der gewaehlten
			// Einheit
			float factor = Util.MMOLL_TO_MGDL_FACTOR;
			int decimals = 0;
			// Any value other than MG_DL uses MGDL_TO_MMOLL_FACTOR with one decimal; MG_DL uses
			// MMOLL_TO_MGDL_FACTOR with no decimals.
			if (value != Values.MG_DL) {
				factor = Util.MGDL_TO_MMOLL_FACTOR;
				decimals = 1;
			}
			// Zielbereich Von
			BigDecimal bigDecimal = BlutzuckerZielbereichVon.getInstance()
					.get(context);
			bigDecimal = bigDecimal.multiply(new BigDecimal(factor));
			// HALF_EVEN rounds ties to the even neighbour: with no decimals, 99.5 becomes 100 and
			// 100.5 also becomes 100.
			bigDecimal = bigDecimal.setScale(decimals, RoundingMode.HALF_EVEN);
			BlutzuckerZielbereichVon.getInstance().set(context, bigDecimal);
			// Zielbereich Bis
			BigDecimal bigDecimal2 = BlutzuckerZielbereichBis.getInstance()
					.get(context);
			bigDecimal2 = bigDecimal2.multiply(new BigDecimal(factor));
			bigDecimal2 = bigDecimal2.setScale(decimals, RoundingMode.HALF_EVEN);
			BlutzuckerZielbereichBis.getInstance().set(context, bigDecimal2);
			// Bolusrechner: Zielwert
			BigDecimal bigDecimal3 = BlutzuckerZielwert.getInstance()
					.get(context);
			bigDecimal3 = bigDecimal3.multiply(new BigDecimal(factor));
			bigDecimal3 = bigDecimal3.setScale(decimals, RoundingMode.HALF_EVEN);
			BlutzuckerZielwert.getInstance().set(context, bigDecimal3);
		}
	}

	public boolean isMgDl(Context context) {
		return get(context) == Values.MG_DL;
	}

	public boolean isMmolL(Context context) {
		return Values.MMOL_L == get(context);
	}

	public String getEinheitString(Context context) {
		return getEinheitAsString(context, get(context));
	}

	public String getEinheitAsString(Context context, int einheit) {
		// Any value other than MG_DL, not only MMOL_L, gets the R.string.mmol_l text.
		return einheit == Values.MG_DL ? context.getString(R.string.mg_dl)
				: context.getString(R.string.mmol_l);
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
