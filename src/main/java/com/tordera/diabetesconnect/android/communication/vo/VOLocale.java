/*
 * Wraps one language string that the constructor sets and setLocale can replace.
 */
package com.tordera.diabetesconnect.android.communication.vo;

public class VOLocale {
	private String locale;

	public VOLocale(String languageString) {
		this.locale = languageString;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
