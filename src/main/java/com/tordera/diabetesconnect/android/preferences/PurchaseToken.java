/*
 * String preference under the key "purchase_token", exposed through one lazily created instance;
 * it adds nothing beyond the key.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PurchaseToken extends AbstractStringPreference {
	
	public static final String KEY = "purchase_token";
	private static PurchaseToken mInstance;
	
	public static PurchaseToken getInstance() {
		if( mInstance == null ){
			mInstance = new PurchaseToken();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}
}
