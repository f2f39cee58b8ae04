/*
 * Single long preference under a private key, with no timestamp or default; get returns null until
 * it is set.
 */
package com.tordera.diabetesconnect.android.preferences;

public class DiaryOrderModifiedUTC extends AbstractLongPreference {

	private static final String KEY = "diary_order_modified_utc";

	private static DiaryOrderModifiedUTC instance;

	public static DiaryOrderModifiedUTC getInstance() {
		if (instance == null) {
			instance = new DiaryOrderModifiedUTC();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}
}
