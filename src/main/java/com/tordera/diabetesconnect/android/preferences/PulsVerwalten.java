/*
 * Keeps a syncable on/off flag under "pulsVerwalten" behind one lazily created instance. get turns
 * a missing stored value into false, so callers never receive null.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class PulsVerwalten extends AbstractSyncableBooleanPreference {
	
	public static final String KEY = "pulsVerwalten";
	private static PulsVerwalten instance;
	
	public static PulsVerwalten getInstance() {
		if(instance == null) {
			instance = new PulsVerwalten();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	public Boolean get(Context context) {
		Boolean b = super.get(context);
		if(b == null) {
			b = false;
		}
		return b;
	}

}
