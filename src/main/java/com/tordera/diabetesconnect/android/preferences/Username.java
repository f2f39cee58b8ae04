package com.tordera.diabetesconnect.android.preferences;

/**
 * Login name as a plain string. There is no default.
 */
public class Username extends AbstractStringPreference {

	public static final String KEY = "username";
	private static Username instance;
	
	public static Username getInstance() {
		if(instance == null) {
			instance = new Username();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
