/*
 * Decides from stored preferences whether the user may use subscription features: a start and end
 * time with the end not yet passed, a start time with no end time, or a non-empty purchase_id each
 * count as valid.
 */
package com.tordera.diabetesconnect.android.subscription;

import android.content.Context;

import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.SubscriptionStartTime;

public class SubscriptionHandler {

  public static boolean hasValidSubscription(Context ctx) {
    // A null preference becomes -1, so a stored value of -1 is also read as absent.
    Long startTime = SubscriptionStartTime.getInstance().get(ctx) == null ? -1 : SubscriptionStartTime.getInstance().get(ctx);
    Long endTime = SubscriptionEndTime.getInstance().get(ctx) == null ? -1 : SubscriptionEndTime.getInstance().get(ctx);
    boolean starttimeAvailable = (startTime != -1);
    boolean endtimeAvailable = (endTime != -1);
    boolean subscriptionTimeIsValid = (endTime >= System.currentTimeMillis());
    // subscription gueltig wenn
    return starttimeAvailable && endtimeAvailable && subscriptionTimeIsValid ||

    // es gibt eine starttime OHNE endtime (ABO)
           starttimeAvailable && !endtimeAvailable ||

    // es gibt eine purchaseid
           !AbstractPreference.isEmpty(ctx, "purchase_id");

  }
}
