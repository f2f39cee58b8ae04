package com.tordera.diabetesconnect.android.subscription;

/**
 * A purchase as billing reports it (part of the billing stand-in, see {@link IabHelper}, which
 * reports none).
 */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final String token;

	public Purchase(String orderId, String sku, String token) {
		this.orderId = orderId;
		this.sku = sku;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
