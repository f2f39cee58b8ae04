/*
 * Base for typed preference wrappers that all share one private SharedPreferences file, which
 * getSharedPreferences returns; each subclass names its entry through getKey. The static helpers
 * remove a single key, wipe the whole file, test for a key, or dump every entry to the debug log
 * with its detected type. Because every wrapper uses the same file, keys must be distinct across
 * subclasses, and clearAll erases all values and timestamps at once.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TreeSet;

public abstract class AbstractPreference {
	/**
	 * Appended to a preference key to form the key under which the syncable subclasses store their
	 * last-modified time.
	 */
	protected static final String MODIFIED_UTC_SUFFIX = "_modifiedUTC";
	/**
	 * Fallback passed to getInt and getLong; the typed get methods check contains first, so an
	 * absent key gives null, not this value.
	 */
	public static final int VALUE_UNDEFINED = -1;

	public static class DefaultValues {
		public static final int INT = VALUE_UNDEFINED;
		public static final long LONG = (long) VALUE_UNDEFINED;
		public static final boolean BOOLEAN = false;
		public static final String STRING = null;
	}

	private static final String LOG_TAG = AbstractPreference.class
			.getSimpleName();

	/**
	 * Empty body, so the trace messages built in each set produce no output unless a subclass
	 * overrides this.
	 */
	protected void debug(String message) {
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("com.tordera.diabetesconnect",
				Context.MODE_PRIVATE);
	}

	protected abstract String getKey();

	public static boolean clear(Context context, String key) {
		// commit writes synchronously and returns false if the write failed.
		return getSharedPreferences(context).edit().remove(key).commit();
	}

	public static boolean clearAll(Context context) {
		return getSharedPreferences(context).edit().clear().commit();
	}

	public static boolean isEmpty(Context context, String key) {
		return !getSharedPreferences(context).contains(key);
	}

	public static void printPreferences(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		Map<String, ?> map = sharedPreferences.getAll();

		Log.d(LOG_TAG, String.format("--- Preferences ---"));

		// Copying the keys into a TreeSet prints them in sorted order.
		TreeSet<String> keys = new TreeSet<String>(map.keySet());
		for (String key : keys) {

			String type = null;

			// Each typed getter throws ClassCastException when the stored value has another type,
			// so type ends as the name of the getter that succeeded, or null if none did.
			try {
				Boolean value = sharedPreferences.getBoolean(key, false);
				type = "boolean";
			} catch (Exception e) {
			}

			try {
				Float value = sharedPreferences.getFloat(key, 0);
				type = "float";
			} catch (Exception e) {
			}

			try {
				Integer value = sharedPreferences.getInt(key, 0);
				type = "int";
			} catch (Exception e) {
			}

			try {
				Long value = sharedPreferences.getLong(key, 0);
				type = "long";
			} catch (Exception e) {
			}

			try {
				String value = sharedPreferences.getString(key, "");
				type = "string";
			} catch (Exception e) {
			}

			// %-30s pads the key to 30 columns, left-aligned, and %9s right-aligns the bracketed
			// type, so the values line up in one column.
			Log.d(LOG_TAG,
					String.format("    %-30s %9s -> %s", key, "(" + type + ")",
							map.get(key)));

		}

		Log.d(LOG_TAG, String.format("-------------------"));
	}

}
