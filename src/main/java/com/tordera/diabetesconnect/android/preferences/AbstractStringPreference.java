/*
 * Stores a String preference under the key a subclass supplies and commits only when the text
 * changes. get returns null for an absent key.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractStringPreference extends AbstractPreference {

	public void set(Context context, String value) {
		debug(String.format("--- SAVE String preference '%s'", getKey()));
		debug(String.format("    new value: %s", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// Equal non-null text returns early; setting null over stored text falls through, and
			// putString with null removes the key.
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
		e.commit();
	}

	public String get(Context context, SharedPreferences sp) {
		return sp.contains(getKey()) ? sp.getString(getKey(), null) : null;
	}

	public String get(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return get(context, sp);
	}
}
