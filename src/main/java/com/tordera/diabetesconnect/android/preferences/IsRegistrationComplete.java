/*
 * Holds a non-syncable boolean under "isRegistrationComplete" through one shared instance.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class IsRegistrationComplete extends AbstractBooleanPreference {

	public static final String KEY = "isRegistrationComplete";
	private static IsRegistrationComplete instance;
	
	public static IsRegistrationComplete getInstance() {
		if(instance == null) {
			instance = new IsRegistrationComplete();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	/**
	 * A key that was never written reads as Boolean.FALSE, so registration counts as incomplete
	 * until true is explicitly saved.
	 */
	@Override
	public Boolean get(Context context) {
		Boolean isWizardComplete = super.get(context);
		if(isWizardComplete == null) {
			return Boolean.FALSE;
		}
		return isWizardComplete;
	}
	
}
