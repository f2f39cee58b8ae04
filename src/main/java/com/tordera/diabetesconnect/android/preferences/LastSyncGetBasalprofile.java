/*
 * Long preference under "lastSyncGetBasalprofile", reached through one lazily built instance. Its
 * only addition is clear, which passes this key to the static AbstractPreference.clear.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class LastSyncGetBasalprofile extends AbstractLongPreference {

	public static final String KEY = "lastSyncGetBasalprofile";
	private static LastSyncGetBasalprofile instance;
	
	public static LastSyncGetBasalprofile getInstance() {
		if(instance == null) {
			instance = new LastSyncGetBasalprofile();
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
