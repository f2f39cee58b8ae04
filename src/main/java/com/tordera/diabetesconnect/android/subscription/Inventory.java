package com.tordera.diabetesconnect.android.subscription;

import java.util.HashMap;
import java.util.Map;

/**
 * The products known to billing (part of the billing stand-in, see {@link IabHelper}).
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	public int getSkuCount() {
		return skuMap.size();
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
