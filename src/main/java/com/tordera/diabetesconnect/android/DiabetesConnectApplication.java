package com.tordera.diabetesconnect.android;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class DiabetesConnectApplication extends Application {

	/**
	 * When true, every activity finishes in onResume (see Util.checkKillApplication), which closes
	 * the app; IntroActivity resets it on the next start.
	 */
	public static boolean killApplication = false;

}
