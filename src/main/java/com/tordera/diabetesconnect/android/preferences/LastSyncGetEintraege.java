/*
 * Long preference under "lastSyncGetEintraege", reached through one lazily built instance. clear
 * hands this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetEintraege extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetEintraege";
	private static LastSyncGetEintraege instance;
	
	public static LastSyncGetEintraege getInstance() {
		if(instance == null) {
			instance = new LastSyncGetEintraege();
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
