/*
 * Syncable BigDecimal preference that returns 120 when unset and owns MODIFIED_UTC_KEY, the
 * timestamp key it shares with BlutzuckerZielbereichVon and BlutzuckerZielbereichBis.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import java.math.BigDecimal;

public class BlutzuckerZielwert extends AbstractSyncableBigDecimalPreference {

	public static final String KEY = "blutzuckerZielwert";
	/**
	 * Replaces the usual key-plus-suffix name; a change to any of the three preferences overwrites
	 * this one timestamp.
	 */
	public static final String MODIFIED_UTC_KEY = "blutzucker_modifiedUTC";

	private static BlutzuckerZielwert instance;

	public static BlutzuckerZielwert getInstance() {
		if (instance == null) {
			instance = new BlutzuckerZielwert();
		}
		return instance;
	}

	public BigDecimal get(Context context) {
		BigDecimal result = super.get(context);
		if (result == null) {
			return new BigDecimal("120");
		} else {
			return result;
		}
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	protected String getModifiedUTCKey() {
		return MODIFIED_UTC_KEY;
	}
}
