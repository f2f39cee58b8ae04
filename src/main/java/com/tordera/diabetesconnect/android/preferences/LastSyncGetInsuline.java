/*
 * Long preference under "lastSyncGetInsuline", reached through one lazily built instance. clear
 * hands this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetInsuline extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetInsuline";
	private static LastSyncGetInsuline instance;
	
	public static LastSyncGetInsuline getInstance() {
		if(instance == null) {
			instance = new LastSyncGetInsuline();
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
