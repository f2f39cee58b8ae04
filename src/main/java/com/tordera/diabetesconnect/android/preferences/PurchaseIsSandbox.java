/*
 * Non-syncable boolean under "purchase_isSandbox", exposed through one shared instance; it adds no
 * default, so reads use the inherited get.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PurchaseIsSandbox extends AbstractBooleanPreference {

	public static final String KEY = "purchase_isSandbox";
	private static PurchaseIsSandbox mInstance;
	
	public static PurchaseIsSandbox getInstance() {
		if( mInstance == null ){
			mInstance = new PurchaseIsSandbox();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}
}
