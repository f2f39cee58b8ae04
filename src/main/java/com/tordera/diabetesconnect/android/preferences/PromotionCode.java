/*
 * String preference under the key "promotionCode", exposed through one lazily created instance; it
 * only supplies the key to the inherited string handling.
 */
package com.tordera.diabetesconnect.android.preferences;

public class PromotionCode extends AbstractStringPreference {
	
	public static final String KEY = "promotionCode";
	private static PromotionCode mInstance;
	
	public static PromotionCode getInstance() {
		if( mInstance == null ){
			mInstance = new PromotionCode();
		}
		return mInstance;
	}
	

	@Override
	protected String getKey(){
		return KEY;
	}
}
