/*
 * Stores a BigDecimal preference as its plain decimal string in the shared preferences file, under
 * the key a subclass supplies through getKey. set first reads the current value through
 * get(context) and commits only when the number differs, so a repeated call leaves the file
 * untouched. get parses the stored text back into a BigDecimal.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.math.BigDecimal;

public abstract class AbstractBigDecimalPreference extends AbstractPreference {

	public void set(Context context, BigDecimal value) {
		debug(String.format("--- SAVE BigDecimal preference '%s'", getKey()));
		debug(String.format("    new value: %s",
				value == null ? null : value.toPlainString()));

		SharedPreferences sp = getSharedPreferences(context);
		// check old value
		if (sp.contains(getKey())) {
			// compareTo ignores scale, so 1.0 and 1.00 count as equal and a change of scale alone
			// is not saved; two nulls also count as unchanged.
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
		// Passing null to putString removes the key, so a later get returns null.
		e.putString(getKey(), value != null ? value.toPlainString() : null);
		e.commit();
	}

	public BigDecimal get(Context context, SharedPreferences sp) {
		// Expects the text written by set; toPlainString keeps it free of exponent notation, such
		// as 1E+2, when it is parsed here.
		return sp.contains(getKey()) ? new BigDecimal(sp.getString(getKey(),
				null)) : null;
	}

	public BigDecimal get(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return get(context, sp);
	}

}
