/*
 * Long preference under "lastSyncGetNotifications", reached through one lazily built instance. Its
 * only addition is clear, which passes this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetNotifications extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetNotifications";
	private static LastSyncGetNotifications instance;
	
	public static LastSyncGetNotifications getInstance() {
		if(instance == null) {
			instance = new LastSyncGetNotifications();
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
