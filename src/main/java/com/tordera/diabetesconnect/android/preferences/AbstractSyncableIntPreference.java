/*
 * Adds to the int preference a last-modified timestamp kept under the key plus
 * MODIFIED_UTC_SUFFIX. The value and the timestamp go into one commit, which is skipped when the
 * stored int already equals the new one. The two-argument set stamps the current time, and the
 * private key helper gives each subclass its own timestamp entry.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractSyncableIntPreference extends
		AbstractIntPreference {
	public void set(Context context, int value, long last_modified_utc) {
		debug(String.format("--- SAVE int preference '%s'", getKey()));
		debug(String.format("    new value: %d", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			Integer oldValue = get(context);
			debug(String.format("    old value: %d", oldValue));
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
		e.putInt(getKey(), value);
		e.putLong(getModifiedUTCKey(), last_modified_utc);
		e.commit();
	}

	@Override
	public void set(Context context, int value) {
		// A subclass that overrides this method and calls super.set still ends up in the
		// three-argument set, stamped with the current time.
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
