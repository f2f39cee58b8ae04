/*
 * Interprets the server's error map for a redeemed promotion code. An absent key counts as false,
 * and the code is usable only when neither the invalid flag nor the expired flag reads as true.
 */
package com.tordera.diabetesconnect.android.communication;

import java.util.HashMap;

public class PostPromotionCodeResponse extends AbstractResponse {
	private static final String KEY_INVALID = "isPromotionCodeInvalid";
	private static final String KEY_EXPIRED = "isPromotionCodeExpired";
	
	public boolean isPromotionCodeInvalid() {
		HashMap<String, String> errors = getMapErrors();
		if (!errors.containsKey(KEY_INVALID)) {
			return false;
		} else {
			// parseBoolean is true only for "true" in any letter case; any other text or a null
			// value gives false.
			return Boolean.parseBoolean(errors.get(KEY_INVALID));
		}
	}
	
	public boolean isPromotionCodeExpired() {
		HashMap<String, String> errors = getMapErrors();
		if (!errors.containsKey(KEY_EXPIRED)) {
			return false;
		} else {
			return Boolean.parseBoolean(errors.get(KEY_EXPIRED));
		}
	}
	
	/**
	 * Example: an error map holding only isPromotionCodeExpired=true makes this false, and an
	 * empty map makes it true.
	 */
	public boolean isUsable() {
		return !isPromotionCodeExpired() && !isPromotionCodeInvalid();
	}
}
