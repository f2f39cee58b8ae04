/*
 * String preference under the key "nachname", reached through one lazily created instance, with
 * all storage behaviour inherited.
 */
package com.tordera.diabetesconnect.android.preferences;

public class Nachname extends AbstractStringPreference {

	public static final String KEY = "nachname";
	private static Nachname instance;
	
	public static Nachname getInstance() {
		if(instance == null) {
			instance = new Nachname();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
