/*
 * String preference under the key "vorname", reached through one lazily created instance, with all
 * storage behaviour inherited.
 */
package com.tordera.diabetesconnect.android.preferences;

public class Vorname extends AbstractStringPreference {

	public static final String KEY = "vorname";
	private static Vorname instance;
	
	public static Vorname getInstance() {
		if(instance == null) {
			instance = new Vorname();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
