/*
 * Plain long preference with no timestamp and no default: get returns null until a value is set,
 * and clear removes the entry again.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class DiabetesConnectDeviceId extends AbstractLongPreference {

	public static final String KEY = "diabetesConnectDeviceId";

	private static DiabetesConnectDeviceId instance;

	public static DiabetesConnectDeviceId getInstance() {
		if (instance == null) {
			instance = new DiabetesConnectDeviceId();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}
	
	public void clear(Context context) {
		clear(context, getKey());
	}

}
