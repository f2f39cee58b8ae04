/*
 * Stores a long preference under the key a subclass supplies and commits only when the value
 * changes. get yields null for an absent key, so the fallback passed to getLong is never returned.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class AbstractLongPreference extends AbstractPreference {
	public void set(Context context, final long value) {
		debug(String.format("--- SAVE long preference '%s'", getKey()));
		debug(String.format("    new value: %d", value));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// Goes through get(context), so a subclass override of get supplies the old value; the
			// Long is then unboxed and compared with value.
			Long oldValue = get(context);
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
		e.putLong(getKey(), value);
		e.commit();
	}

	public Long get(Context context, SharedPreferences sp) {
		return sp.contains(getKey()) ? sp
				.getLong(getKey(), (long) VALUE_UNDEFINED) : null;
	}

	public Long get(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return get(context, sp);
	}
}
