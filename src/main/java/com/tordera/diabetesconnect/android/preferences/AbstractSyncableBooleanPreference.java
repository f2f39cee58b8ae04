/*
 * Adds to the boolean preference a last-modified timestamp kept under the key plus
 * MODIFIED_UTC_SUFFIX. The value and the timestamp are committed together, and only when the value
 * differs from the stored one; the two-argument set uses the current time. The timestamp key
 * helper is private, so every subclass gets its own timestamp entry.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractSyncableBooleanPreference extends
		AbstractBooleanPreference {

	public void set(Context context, boolean value, long last_modified_utc) {
		debug(String.format("--- SAVE boolean preference '%s'", getKey()));
		debug(String.format("    new value: %b", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// Dispatches to any subclass override of get; only reached when the key exists, so the
			// result is not null here.
			Boolean oldValue = get(context);
			debug(String.format("    old value: %b", oldValue));
			// check if changed
			if (oldValue != null && oldValue == value) {
				debug(String.format("    --> no changes"));
				debug(String.format("-----------------------------------"));
				return;
			}
		}
		debug(String.format("    --> update"));
		debug(String.format("-----------------------------------"));

		Editor e = sp.edit();
		e.putBoolean(getKey(), value);
		e.putLong(getModifiedUTCKey(), last_modified_utc);
		e.commit();
	}

	@Override
	public void set(Context context, boolean value) {
		this.set(context, value, System.currentTimeMillis());
	}

	private String getModifiedUTCKey() {
		return getKey() + MODIFIED_UTC_SUFFIX;
	}

	public Long getModifiedUTC(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.contains(getModifiedUTCKey()) ? sp.getLong(
				getModifiedUTCKey(), 0l) : null;
	}

}
