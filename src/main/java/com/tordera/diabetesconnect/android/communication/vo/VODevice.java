/*
 * Holds a push-notification device registration: its ID, push token, numeric device type and
 * language code. It has only getters and setters, and each field stays null until it is set.
 */
package com.tordera.diabetesconnect.android.communication.vo;

public class VODevice {

	/**
	 * The ID of the push notification device.
	 */
	private Long deviceId;

	/**
	 * The push token
	 */
	private String token;

	/**
	 * Device type
	 */
	private Integer deviceType;

	/**
	 * Language code
	 */
	private String locale;

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
