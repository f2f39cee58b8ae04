/*
 * Fetches the account's subscription from the useraccount/subscription path and stores its start
 * time, end time and purchase platform as preferences, not as database rows. processResponse
 * parses a single VOSubscription and readSubscription writes the three values. afterCommitSuccess
 * then enables all notifications when SubscriptionHandler.hasValidSubscription reports true.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOSubscription;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.SubscriptionPlattform;
import com.tordera.diabetesconnect.android.preferences.SubscriptionStartTime;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import java.io.InputStream;

public class GetSubscriptionLogic extends AbstractGetLogic<GetSubscriptionResponse> {

    public GetSubscriptionLogic(final Context context) {
        super(context);
    }

    @Override
    protected GetSubscriptionResponse createResponseObject() {
        return new GetSubscriptionResponse();
    }

    @Override
    protected String getUrl() {
        final Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("useraccount").appendPath("subscription");
        appendDeviceId(builder);
        return builder.build().toString();
    }

    @Override
    protected void processResponse(final InputStream inputStream, final SQLiteDatabase db) throws Exception {
        VOSubscription vo = streamToObject(inputStream, VOSubscription.class);
        readSubscription(vo, db);

    }

    @Override
    protected void afterCommitSuccess() throws Exception {
        // Only enables notifications; a subscription that is not valid leaves them as they are.
        if (SubscriptionHandler.hasValidSubscription(context)) {
            NotificationService.enableAllNotifications(context);
        }
    }

    /**
     * All three preferences are written on every call, so a value the server omits overwrites any
     * older stored value.
     */
    private void readSubscription(VOSubscription vo, final SQLiteDatabase db) {

        // missing values are stored as -1
        if (vo.getEndTimeUTC() != null) {
            SubscriptionEndTime.getInstance().set(context, vo.getEndTimeUTC());
        } else {
            // The times are stored as long values and the platform as an int, so the fallback -1
            // is typed to match each.
            SubscriptionEndTime.getInstance().set(context, -1L);
        }
        if (vo.getStartTimeUTC() != null) {
            SubscriptionStartTime.getInstance().set(context, vo.getStartTimeUTC());
        } else {
            SubscriptionStartTime.getInstance().set(context, -1L);
        }

        if (vo.getPurchasedPlattform() != null) {
            SubscriptionPlattform.getInstance().set(context, vo.getPurchasedPlattform());
        } else {
            SubscriptionPlattform.getInstance().set(context, -1);
        }
    }

}
