/*
 * Long preference under "lastSyncGetKennzeichnungen", reached through one lazily built instance.
 * Its only addition is clear, which hands this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetKennzeichnungen extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetKennzeichnungen";
	private static LastSyncGetKennzeichnungen instance;
	
	public static LastSyncGetKennzeichnungen getInstance() {
		if(instance == null) {
			instance = new LastSyncGetKennzeichnungen();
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
