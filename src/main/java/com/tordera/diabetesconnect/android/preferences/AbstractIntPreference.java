/*
 * Stores an int preference under the key a subclass supplies and skips the commit when the stored
 * value already equals the new one. get returns null for an absent key, so callers can tell an
 * unset value from any stored number, including VALUE_UNDEFINED.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractIntPreference extends AbstractPreference {
	public void set(Context context, int value) {
		debug(String.format("--- SAVE int preference '%s'", getKey()));
		debug(String.format("    new value: %d", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// Only reached when the key exists; oldValue is unboxed for the comparison, so storing
			// 5 over a stored 5 returns early without a commit.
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
		e.commit();
	}

	public Integer get(Context context, SharedPreferences sp) {
		return sp.contains(getKey()) ? sp.getInt(getKey(), VALUE_UNDEFINED)
				: null;
	}

	public Integer get(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return get(context, sp);
	}
}
