/*
 * Holds a single promotion code string with a getter and setter.
 */
package com.tordera.diabetesconnect.android.communication.vo;

public class VOPromotionCode {

	private String mPromotionCode;

	public String getPromotionCode() {
		return mPromotionCode;
	}

	public void setPromotionCode(String promoCode) {
		this.mPromotionCode = promoCode;
	}

}
