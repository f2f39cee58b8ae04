/*
 * Adds to the BigDecimal preference a last-modified timestamp stored as a long beside the value.
 * Both are written in one editor commit, and only when the number really changes, so the timestamp
 * records the last actual change. The two-argument set stamps the current time. getModifiedUTCKey
 * is protected so that subclasses can point several preferences at one shared timestamp key.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.math.BigDecimal;

public abstract class AbstractSyncableBigDecimalPreference extends
		AbstractBigDecimalPreference {

	public void set(Context context, BigDecimal value, long last_modified_utc) {
		debug(String.format("--- SAVE BigDecimal preference '%s'", getKey()));
		debug(String.format("    new value: %s",
				value == null ? null : value.toPlainString()));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			BigDecimal oldValue = get(context);
			debug(String.format("    old value: %s", oldValue));
			// check if changed
			if ((oldValue == null && value == null)
					|| (oldValue != null && value != null && oldValue.compareTo(value) == 0)) {
				debug(String.format("    --> no changes"));
				debug(String.format("-----------------------------------"));
				return;
			}
		}
		debug(String.format("    --> update"));
		debug(String.format("-----------------------------------"));

		Editor e = sp.edit();
		e.putString(getKey(), value != null ? value.toPlainString() : null);
		// Written in the same commit as the value, so the value and its timestamp are saved
		// together.
		e.putLong(getModifiedUTCKey(), last_modified_utc);
		e.commit();
	}

	@Override
	public void set(Context context, BigDecimal value) {
		// Milliseconds since the epoch, read from the system clock.
		this.set(context, value, System.currentTimeMillis());
	}

	protected String getModifiedUTCKey() {
		return getKey() + MODIFIED_UTC_SUFFIX;
	}

	public Long getModifiedUTC(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		// Null while no timestamp is stored; the 0 fallback is never returned.
		return sp.contains(getModifiedUTCKey()) ? sp.getLong(
				getModifiedUTCKey(), 0l) : null;
	}

}
