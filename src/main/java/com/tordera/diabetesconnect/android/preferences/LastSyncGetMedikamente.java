/*
 * Long preference under "lastSyncGetMedikamente", reached through one lazily built instance. Its
 * only addition is clear, which passes this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetMedikamente extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetMedikamente";
	private static LastSyncGetMedikamente instance;
	
	public static LastSyncGetMedikamente getInstance() {
		if(instance == null) {
			instance = new LastSyncGetMedikamente();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	public void clear(Context context) {
		AbstractPreference.clear(context, getKey());
	}
}
