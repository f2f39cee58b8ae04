/*
 * Long preference under "subscription_end", exposed through one lazily created instance. It only
 * supplies its key, so reads and writes use the inherited long handling.
 */
package com.tordera.diabetesconnect.android.preferences;

public class SubscriptionEndTime extends AbstractLongPreference {

	public static final String KEY = "subscription_end";
	private static SubscriptionEndTime mInstance;

	public static SubscriptionEndTime getInstance() {
		if (mInstance == null) {
			mInstance = new SubscriptionEndTime();
		}

		return mInstance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
