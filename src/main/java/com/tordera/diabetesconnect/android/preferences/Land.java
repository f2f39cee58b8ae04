/*
 * String preference under the key "land", reached through one lazily created instance; reading and
 * writing are inherited unchanged.
 */
package com.tordera.diabetesconnect.android.preferences;

public class Land extends AbstractStringPreference {

	public static final String KEY = "land";
	private static Land instance;
	
	public static Land getInstance() {
		if(instance == null) {
			instance = new Land();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}
}
