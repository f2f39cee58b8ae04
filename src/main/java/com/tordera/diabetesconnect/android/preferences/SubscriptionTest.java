/*
 * Boolean preference under "subscription_test", reached through one shared instance. Its key is
 * private, so other code must go through this class to reach it.
 */
package com.tordera.diabetesconnect.android.preferences;

public class SubscriptionTest extends AbstractBooleanPreference {

	private static final String KEY = "subscription_test";
	private static SubscriptionTest mInstance;
	
	public static SubscriptionTest getInstance() {
		if( mInstance == null ){
			mInstance = new SubscriptionTest();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}

}
