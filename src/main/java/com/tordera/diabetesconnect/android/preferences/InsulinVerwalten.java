/*
 * Keeps a syncable on/off flag under "insulinVerwalten" behind one lazily created instance. get
 * replaces a missing stored value with false, so callers always receive a non-null Boolean.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class InsulinVerwalten extends AbstractSyncableBooleanPreference {
	
	public static final String KEY = "insulinVerwalten";
	private static InsulinVerwalten instance;
	
	public static InsulinVerwalten getInstance() {
		if(instance == null) {
			instance = new InsulinVerwalten();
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
