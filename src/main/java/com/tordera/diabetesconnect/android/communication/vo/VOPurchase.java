/*
 * Bundles the details of a purchase: receipt data, platform code, sandbox flag, subscription id
 * and token, exposed only through getters and setters with no conversion to database values.
 */
package com.tordera.diabetesconnect.android.communication.vo;

public class VOPurchase {

	private String receiptData;
	/**
	 * Kept as a bare Integer code; nothing in this class maps it to a named value.
	 */
	private Integer plattform;
	private Boolean isSandbox;
	private String subscriptionId;
	private String token;

	public String getReceiptData() {
		return receiptData;
	}

	public void setReceiptData(String receiptData) {
		this.receiptData = receiptData;
	}

	public Integer getPlattform() {
		return plattform;
	}

	public void setPlattform(Integer plattform) {
		this.plattform = plattform;
	}

	public Boolean getIsSandbox() {
		return isSandbox;
	}

	public void setIsSandbox(Boolean isSandbox) {
		this.isSandbox = isSandbox;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
