/*
 * Callback a NextPreference calls with itself whenever its row is clicked.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

public interface INextPreferenceClickedReceiver {
	public void onNextPreferenceClicked(NextPreference np); 
}
