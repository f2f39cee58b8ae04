/*
 * Holds a non-syncable boolean flag under "hasLocaleChanged" through one shared instance. get
 * reports Boolean.FALSE when nothing has been stored, so callers can test the result without
 * checking for null.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class HasLocaleChanged extends AbstractBooleanPreference {

	public static final String KEY = "hasLocaleChanged";
	private static HasLocaleChanged instance;
	
	public static HasLocaleChanged getInstance() {
		if(instance == null) {
			instance = new HasLocaleChanged();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	public Boolean get(Context context) {
		Boolean isWizardComplete = super.get(context);
		if(isWizardComplete == null) {
			return Boolean.FALSE;
		}
		return isWizardComplete;
	}
	
}
