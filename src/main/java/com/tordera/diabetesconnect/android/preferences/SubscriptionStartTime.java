/*
 * Long preference under "subscription_start", exposed through one lazily created instance. It only
 * supplies its key, so reads and writes use the inherited long handling.
 */
package com.tordera.diabetesconnect.android.preferences;

public class SubscriptionStartTime extends AbstractLongPreference {

	public static final String KEY = "subscription_start";
	private static SubscriptionStartTime mInstance;

	public static SubscriptionStartTime getInstance() {
		if (mInstance == null) {
			mInstance = new SubscriptionStartTime();
		}

		return mInstance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}
}
