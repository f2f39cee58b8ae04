/*
 * String preference under the key "purchase_id", reached through one lazily created instance, with
 * storage behaviour entirely inherited.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PurchaseId extends AbstractStringPreference {
	
	public static final String KEY = "purchase_id";
	private static PurchaseId mInstance;
	
	public static PurchaseId getInstance() {
		if( mInstance == null ){
			mInstance = new PurchaseId();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}

}
