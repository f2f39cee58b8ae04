/*
 * Submits a stored store purchase to the server and stores the subscription state it returns. The
 * request reads five purchase preferences (receipt data, subscription id, token, platform and
 * sandbox flag) into a purchase value object and posts it as JSON to useraccount/purchase. The
 * response is parsed as a subscription value object. Each of platform, start time and end time is
 * saved to its preference, or -1 when the server sends null. If at least one of the three values
 * is present, the five purchase preferences are deleted. Otherwise they stay stored so they can be
 * sent with a later request.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOPurchase;
import com.tordera.diabetesconnect.android.communication.vo.VOSubscription;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.PurchaseId;
import com.tordera.diabetesconnect.android.preferences.PurchaseIsSandbox;
import com.tordera.diabetesconnect.android.preferences.PurchasePlattform;
import com.tordera.diabetesconnect.android.preferences.PurchaseReceiptData;
import com.tordera.diabetesconnect.android.preferences.PurchaseToken;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.SubscriptionPlattform;
import com.tordera.diabetesconnect.android.preferences.SubscriptionStartTime;

import java.io.InputStream;

public class PostSubscriptionLogic extends AbstractPostLogic<PostSubscriptionResponse> {

	public PostSubscriptionLogic(Context context) {
		super(context);
	}

	@Override
	protected PostSubscriptionResponse createResponseObject() {
		return new PostSubscriptionResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("useraccount").appendPath("purchase");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		
		// Each preference is read as stored; missing ones go into the JSON with whatever the
		// preference getter returns.
		VOPurchase voPurchase = new VOPurchase();
		voPurchase.setReceiptData(PurchaseReceiptData.getInstance().get(context));
		voPurchase.setSubscriptionId(PurchaseId.getInstance().get(context));
		voPurchase.setToken(PurchaseToken.getInstance().get(context));
		voPurchase.setPlattform(PurchasePlattform.getInstance().get(context));
		voPurchase.setIsSandbox(PurchaseIsSandbox.getInstance().get(context));
		String reqContent = ObjectMapperFactory.getInstance().writeValueAsString(voPurchase);
		return reqContent;
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {
		VOSubscription vo = streamToObject(inputStream, VOSubscription.class);
		// This becomes true as soon as any one of the three subscription values is non-null.
		boolean deleteLocalPurchaseObject = false;
		
		if (vo.getPurchasedPlattform() != null) {
			SubscriptionPlattform.getInstance().set(context, vo.getPurchasedPlattform());
			deleteLocalPurchaseObject = true;
		} else {
			// -1 marks no platform. Example: a response with only endTimeUTC set stores platform
			// -1 and start -1L, stores the end time, and still deletes the purchase data.
			SubscriptionPlattform.getInstance().set(context, -1);
		}
		
		if (vo.getStartTimeUTC() != null) {
			SubscriptionStartTime.getInstance().set(context, vo.getStartTimeUTC());
			deleteLocalPurchaseObject = true;
		} else {
			// The time values take -1L, matching the Long type of the time preferences, while the
			// platform uses the int -1.
			SubscriptionStartTime.getInstance().set(context, -1L);
		}
		
		if (vo.getEndTimeUTC() != null) {
			SubscriptionEndTime.getInstance().set(context, vo.getEndTimeUTC());
			deleteLocalPurchaseObject = true;
		} else {
			SubscriptionEndTime.getInstance().set(context, -1L);
		}
		
		// If all three values are null, nothing is deleted, so the same receipt and token remain
		// available.
		if (deleteLocalPurchaseObject) {
			// These raw keys must match the keys used by the Purchase* preference classes read in
			// getRequestContent, or the stale purchase would survive.
			AbstractPreference.clear(context, "purchase_id");
			AbstractPreference.clear(context, "purchase_isSandbox");
			AbstractPreference.clear(context, "purchase_plattform");
			AbstractPreference.clear(context, "purchase_receiptData");
			AbstractPreference.clear(context, "purchase_token");
		}
	}

}
