package com.tordera.diabetesconnect.android;

import java.util.Locale;

import com.tordera.diabetesconnect.android.enums.HostType;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;

public class Constants {

	/**
	 * Locale for texts that must not depend on the user's locale (formats, file names, codes).
	 */
	public static final Locale NEUTRAL_LOCALE = Locale.US;

	/**
	 * First trigger time (RTC) of the repeating sync alarm; a time in the past starts it at once.
	 */
	public static final long SYNCSERVICE_INITIAL = 0L;

	public static class Host {
		/**
		 * The server the app talks to.
		 */
		public static final HostType CURRENT_HOST = HostType.LOCALHOST;

		/**
		 * The address of the {@link HostType#LOCALHOST} server: this machine.
		 */
		public static final String LOCALHOST_ADDRESS = "127.0.0.1";
	}

	public static class Nachkommastellen {
		public static class Blutzucker {
			/**
			 * Decimal places of a blood sugar value: none in mg/dl (0), one in mmol/l (1).
			 */
			public static int getByBlutzuckerEinheit(int einheit) {
				return einheit == BlutzuckerEinheit.Values.MG_DL ? 0 : 1;
			}
		}
	}
}
