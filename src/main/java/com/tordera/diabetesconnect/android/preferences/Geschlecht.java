/*
 * Stores a gender setting as an integer in a syncable int preference under "geschlecht", reached
 * through one lazily created shared instance. Unlike similar settings, get supplies no default and
 * passes a missing value through as null, so isMann and isFrau both return false until a value is
 * stored.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;

public class Geschlecht extends AbstractSyncableIntPreference {
	
	public static final String KEY = "geschlecht";
	private static Geschlecht instance;
	
	public class Values {
		public static final int MANN = 0;
		public static final int FRAU = 1;
	}
	
	public static Geschlecht getInstance() {
		if(instance == null) {
			instance = new Geschlecht();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}	
	
	@Override
	public Integer get(Context context) {
		Integer geschlecht = super.get(context);
		if (geschlecht == null) {
			geschlecht = null;
		}
		
		return geschlecht;
	}

	public boolean isMann(Context context) {
		// Comparing with Integer.equals keeps a null stored value from being unboxed.
		return Integer.valueOf(Values.MANN).equals(get(context));
	}
	
	public boolean isFrau(Context context) {
		return Integer.valueOf(Values.FRAU).equals(get(context));
	}
	
	/**
	 * Returns null when nothing is stored, the male string for 0 and the female string for any
	 * other number, so an unexpected 5 also reads as female.
	 */
	public String getString(Context context) {
		Integer geschlecht = get(context);
		if (geschlecht==null) {
			return null;
		} else if (geschlecht==Values.MANN) {
			return context.getString(R.string.geschlecht_maennlich);
		} else {
			return context.getString(R.string.geschlecht_weiblich);
		}
	}
}
