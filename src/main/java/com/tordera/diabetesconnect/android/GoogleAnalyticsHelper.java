package com.tordera.diabetesconnect.android;

import android.content.Context;
import android.util.Log;

import com.tordera.diabetesconnect.android.subscription.Purchase;
import com.tordera.diabetesconnect.android.subscription.SkuDetails;

/**
 * Tracking of screens and purchases. The analytics service is not part of this build: events
 * are written to the log.
 */
public class GoogleAnalyticsHelper {

	private static final String LOG_TAG = "GoogleAnalyticsHelper";

	public static void trackScreen(Context context, String screenName) {
		Log.d(LOG_TAG, String.format("screen: %s", screenName));
	}

	public static void trackInAppPurchase(Context context, SkuDetails skuDetails, Purchase purchase) {
		Log.d(LOG_TAG, String.format("purchase: %s, %s, order %s", purchase.getSku(), skuDetails.getPrice(), purchase.getOrderId()));
	}
}
