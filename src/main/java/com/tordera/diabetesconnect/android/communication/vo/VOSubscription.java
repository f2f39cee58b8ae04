/*
 * Holds a subscription's start and end times and the platform it was bought on, as plain values
 * with getters and setters.
 */
package com.tordera.diabetesconnect.android.communication.vo;

public class VOSubscription {
	
	/**
	 * Stored as raw Long values; no time zone or unit conversion happens in this class.
	 */
	private Long startTimeUTC;
	private Long endTimeUTC;
	private Integer purchasedPlattform;

	public void setStartTimeUTC(Long startTimeUTC) {
		this.startTimeUTC = startTimeUTC;
	}

	public void setEndTimeUTC(Long endTimeUTC) {
		this.endTimeUTC = endTimeUTC;
	}

	public void setPurchasedPlattform(Integer purchasedPlattform) {
		this.purchasedPlattform = purchasedPlattform;
	}

	public Long getStartTimeUTC() {
		return startTimeUTC;
	}

	public Long getEndTimeUTC() {
		return endTimeUTC;
	}

	public Integer getPurchasedPlattform() {
		return purchasedPlattform;
	}

}
