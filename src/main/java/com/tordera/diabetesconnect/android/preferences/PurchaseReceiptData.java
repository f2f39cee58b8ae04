/*
 * String preference under "purchase_receiptData", reached through one lazily created instance,
 * which only supplies its key to the inherited string handling.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PurchaseReceiptData extends AbstractStringPreference {

	public static final String KEY = "purchase_receiptData";
	private static PurchaseReceiptData mInstance;
	
	public static PurchaseReceiptData getInstance() {
		if( mInstance == null ){
			mInstance = new PurchaseReceiptData();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}
}
