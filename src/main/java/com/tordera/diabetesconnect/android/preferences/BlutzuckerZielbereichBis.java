/*
 * Syncable BigDecimal preference that returns 140 when nothing is stored, without writing that
 * default back.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import java.math.BigDecimal;

public class BlutzuckerZielbereichBis extends AbstractSyncableBigDecimalPreference {

	public static final String KEY = "blutzuckerZielbereichBis";

	private static BlutzuckerZielbereichBis instance;

	public static BlutzuckerZielbereichBis getInstance() {
		if (instance == null) {
			instance = new BlutzuckerZielbereichBis();
		}
		return instance;
	}

	public BigDecimal get(Context context) {
		BigDecimal result = super.get(context);
		if (result == null) {
			return new BigDecimal("140");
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
		// Uses BlutzuckerZielwert's timestamp key, so a change here restamps the entry shared by
		// all three such preferences instead of a key of its own.
		return BlutzuckerZielwert.MODIFIED_UTC_KEY;
	}
}
