/*
 * Callback a BooleanPreference calls after a row click, passing the new checked state.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

public interface IBooleanPreferenceClickedReceiver {
	public void onBooleanPreferenceClicked(BooleanPreference bp, boolean isChecked); 
}
