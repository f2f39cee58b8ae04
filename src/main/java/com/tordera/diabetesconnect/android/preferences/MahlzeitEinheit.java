/*
 * Stores the meal unit as a syncable integer, with 0, 1 and 2 standing for BE, KE and KH, and uses
 * BE when no value is stored. The three is-checks and getEinheitString all read through get, so
 * this default applies to them as well.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;

public class MahlzeitEinheit extends AbstractSyncableIntPreference {
	
	public static final String KEY = "mahlzeitEinheit";	
	private static MahlzeitEinheit instance;

	public class Values {
		public static final int BE = 0;
		public static final int KE = 1;
		public static final int KH = 2;
	}
	
	public static MahlzeitEinheit getInstance() {
		if(instance == null) {
			instance = new MahlzeitEinheit();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	public Integer get(Context context) {
		Integer ret = super.get(context);
		if(ret == null) {
			return Values.BE;
		}
		return ret;
	}

	/**
	 * get never returns null here, so unboxing for the comparison is safe from a missing value.
	 */
	public boolean isBe(Context context) {
		return get(context) == Values.BE;
	}
	
	public boolean isKe(Context context) {
		return Values.KE == get(context);
	}

	public boolean isKh(Context context) {
		return Values.KH == get(context);
	}
	
	public String getEinheitString(Context context) {
		return getEinheitAsString(context, get(context));
	}
	
	/**
	 * A value outside 0 to 2, such as 3, matches no case and yields null rather than a fallback
	 * string.
	 */
	public String getEinheitAsString(Context context, int value) {
		switch (value) {
		case Values.BE:
			return context.getString(R.string.mahlzeit_einheit_be);
		case Values.KE:
			return context.getString(R.string.mahlzeit_einheit_ke);
		case Values.KH:
			return context.getString(R.string.mahlzeit_einheit_kh);
		default:
			return null;
		}
	}

}
