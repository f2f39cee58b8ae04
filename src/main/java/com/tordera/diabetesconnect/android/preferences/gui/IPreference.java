/*
 * Enables or disables a preference row together with its child widgets, as driven by a
 * BooleanPreference.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

public interface IPreference {
	public void doEnable();
	public void doDisable();
}
