/*
 * Keeps a syncable on/off flag under "gewichtVerwalten" behind one lazily created instance. get
 * turns a missing stored value into false, so callers never receive null.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class GewichtVerwalten extends AbstractSyncableBooleanPreference {
	
	public static final String KEY = "gewichtVerwalten";
	private static GewichtVerwalten instance;
	
	public static GewichtVerwalten getInstance() {
		if(instance == null) {
			instance = new GewichtVerwalten();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	public Boolean get(Context context) {
		Boolean ret = super.get(context);
		if(ret == null) {
			ret = false;
		}
		return ret;
	}

}
