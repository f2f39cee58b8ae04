package com.tordera.diabetesconnect.android.preferences;

/**
 * Password of the account as a plain string. There is no default.
 */
public class Password extends AbstractStringPreference {

	public static final String KEY = "password";
	private static Password instance;
	
	public static Password getInstance() {
		if(instance == null) {
			instance = new Password();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
