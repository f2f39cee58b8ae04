/*
 * Integer preference under "subscription_plattform", reached through one lazily created instance.
 * It sets no default, so reads come straight from the inherited get.
 */
package com.tordera.diabetesconnect.android.preferences;

public class SubscriptionPlattform extends AbstractIntPreference {
	
	public static final String KEY = "subscription_plattform";
	private static SubscriptionPlattform mInstance;
	
	public static SubscriptionPlattform getInstance() {
		if( mInstance == null ){
			mInstance = new SubscriptionPlattform();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}

}
