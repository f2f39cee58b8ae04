/*
 * Adds to the String preference a last-modified timestamp kept under the key plus
 * MODIFIED_UTC_SUFFIX. The text and the timestamp are committed together, and only when the text
 * changes; the two-argument set uses the current time. getModifiedUTCKey is protected, so a
 * subclass may redirect the timestamp to another key.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractSyncableStringPreference extends
		AbstractStringPreference {

	public void set(Context context, String value, long last_modified_utc) {
		debug(String.format("--- SAVE String preference '%s'", getKey()));
		debug(String.format("    new value: %s", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// A null value never matches, so null over stored text removes the key but still
			// writes a new timestamp.
			String oldValue = get(context);
			debug(String.format("    old value: %s", oldValue));
			// check if changed
			if (oldValue != null && oldValue.equals(value)) {
				debug(String.format("    --> no changes"));
				debug(String.format("-----------------------------------"));
				return;
			}
		}
		debug(String.format("    --> update"));
		debug(String.format("-----------------------------------"));

		Editor e = sp.edit();
		e.putString(getKey(), value);
		e.putLong(getModifiedUTCKey(), last_modified_utc);
		e.commit();
	}

	@Override
	public void set(Context context, String value) {
		this.set(context, value, System.currentTimeMillis());
	}

	protected String getModifiedUTCKey() {
		return getKey() + MODIFIED_UTC_SUFFIX;
	}

	public Long getModifiedUTC(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.contains(getModifiedUTCKey()) ? sp.getLong(
				getModifiedUTCKey(), 0l) : null;
	}
}
