/*
 * Declares one method by which an implementer hands out its menu Button.
 */
package com.tordera.diabetesconnect.android.activities;

import android.widget.Button;

public interface ISlidingMenuOpenedClosedReceiver {
	public Button getMenuButton();
}
