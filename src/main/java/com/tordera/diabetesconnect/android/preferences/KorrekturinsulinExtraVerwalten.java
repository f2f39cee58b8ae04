/*
 * Keeps a syncable on/off flag under "korrekturinsulinExtraVerwalten" behind one lazily created
 * instance. get converts a missing stored value to false, so every caller receives a non-null
 * Boolean.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class KorrekturinsulinExtraVerwalten extends AbstractSyncableBooleanPreference {
	
	public static final String KEY = "korrekturinsulinExtraVerwalten";
	private static KorrekturinsulinExtraVerwalten instance;
	
	public static KorrekturinsulinExtraVerwalten getInstance() {
		if(instance == null) {
			instance = new KorrekturinsulinExtraVerwalten();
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
