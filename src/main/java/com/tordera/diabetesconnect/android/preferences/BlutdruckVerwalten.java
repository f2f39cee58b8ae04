/*
 * Boolean setting with its own sync timestamp, reached through one shared instance that is created
 * on first use.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class BlutdruckVerwalten extends AbstractSyncableBooleanPreference {

	public static final String KEY = "blutdruckVerwalten";
	
	private static BlutdruckVerwalten instance;

	public static BlutdruckVerwalten getInstance() {
		if (instance == null) {
			instance = new BlutdruckVerwalten();
		}
		return instance;
	}

	@Override
	public Boolean get(Context context) {
		// An unset value reads as false, so callers never receive null.
		Boolean result = super.get(context);
		if (result == null) {
			return false;
		} else {
			return result;
		}
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
