/*
 * Declares the two calls that switch click handling on or off.
 */
package com.tordera.diabetesconnect.android.activities;

public interface IGlobalClickConfigurer {
	public void enableClicks();
	public void disableClicks();
}
