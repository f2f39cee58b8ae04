/*
 * Integer preference under "purchase_plattform", exposed through one lazily created instance; it
 * adds no default, so reads use the inherited get.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PurchasePlattform extends AbstractIntPreference{

	public static final String KEY = "purchase_plattform";
	private static PurchasePlattform mInstance;
	
	public static PurchasePlattform getInstance() {
		if( mInstance == null ){
			mInstance = new PurchasePlattform();
		}
		return mInstance;
	}

	@Override
	protected String getKey(){
		return KEY;
	}
}
