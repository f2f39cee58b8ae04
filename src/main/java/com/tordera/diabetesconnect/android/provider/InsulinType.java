/*
 * Lists the three insulin kinds that Eintrag maps to dose columns.
 */
package com.tordera.diabetesconnect.android.provider;

public enum InsulinType {
	BOLUS,
	KORREKTUR,
	BASAL
}
