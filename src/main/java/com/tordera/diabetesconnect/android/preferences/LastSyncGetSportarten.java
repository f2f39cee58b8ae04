/*
 * Long preference under "lastSyncGetSportarten", reached through one lazily built instance. clear
 * hands this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetSportarten extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetSportarten";
	private static LastSyncGetSportarten instance;
	
	public static LastSyncGetSportarten getInstance() {
		if(instance == null) {
			instance = new LastSyncGetSportarten();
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
