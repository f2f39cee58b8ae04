/*
 * Holds a non-syncable boolean under "isWizardComplete" through one shared instance. get returns
 * Boolean.FALSE for a key that was never written, so the wizard counts as unfinished until true is
 * stored.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class IsWizardComplete extends AbstractBooleanPreference {

	public static final String KEY = "isWizardComplete";
	private static IsWizardComplete instance;
	
	public static IsWizardComplete getInstance() {
		if(instance == null) {
			instance = new IsWizardComplete();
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
