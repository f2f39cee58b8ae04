package com.tordera.diabetesconnect.android.subscription;

/**
 * Part of the billing stand-in (see {@link IabHelper}). The key string is handed on as it is:
 * nothing here decodes it.
 */
public class Security {

	public static String createPublicApiKey(String encodedKey) {
		return encodedKey;
	}
}
