package com.tordera.diabetesconnect.android.subscription;

/**
 * A product with its price (part of the billing stand-in, see {@link IabHelper}).
 */
public class SkuDetails {

	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
