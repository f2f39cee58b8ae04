/*
 * Stores a boolean preference under the key a subclass supplies and writes only when the value
 * differs from the stored one. get tells an absent key (null) apart from a stored false, and set
 * uses that through get(context), which subclasses may override.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractBooleanPreference extends AbstractPreference {
	public void set(Context context, boolean value) {
		debug(String.format("--- SAVE boolean preference '%s'", getKey()));
		debug(String.format("    new value: %b", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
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
		e.commit();
	}

	public Boolean get(Context context, SharedPreferences sp) {
		// The false fallback cannot be returned because contains is checked first; an absent key
		// yields null.
		return sp.contains(getKey()) ? sp.getBoolean(getKey(), false) : null;
	}

	public Boolean get(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return get(context, sp);
	}

}
