/*
 * Stores the weight unit as a syncable integer, 0 for kilograms and 1 for pounds, and falls back
 * to kilograms when nothing is stored. It also turns the unit into a display string from
 * resources.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;

public class GewichtEinheit extends AbstractSyncableIntPreference {
	
	public static final String KEY = "gewichtEinheit";
	private static GewichtEinheit instance;
	
	public static class Values {
		public static final int KG = 0;
		public static final int LBS = 1;
	}
	
	public static GewichtEinheit getInstance() {
		if(instance == null) {
			instance = new GewichtEinheit();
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
			return Values.KG;
		}
		return ret;
	}
	
	public boolean isKg(Context context) {
		// This check, isLbs and getEinheitString all call get on the static instance field, so
		// they read through the singleton that getInstance creates.
		return instance.get(context) == Values.KG;
	}
	
	public boolean isLbs(Context context) {
		return Values.LBS == instance.get(context);
	}

	public String getEinheitString(Context context) {
		return getEinheitAsString(context, instance.get(context));
	}
	
	/**
	 * Any value other than 0, such as 1 or an unexpected 7, yields the pounds string.
	 */
	public String getEinheitAsString(Context context, int value) {
		if(value == Values.KG) {
			return context.getString(R.string.kg);
		} else {
			return context.getString(R.string.lbs);
		}
	}
	
	
}
