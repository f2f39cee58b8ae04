/*
 * Entry screen that sends the user on to the next screen each time it is created. It first clears
 * the application's static kill flag and starts Crashlytics only for builds not signed with the
 * debug certificate. It then reads two stored flags. If registration and the wizard are both
 * complete, it opens MainActivity; if only registration is complete, it opens WizardActivity; in
 * both cases this activity finishes. Otherwise it shows IntroAuswahlFragment in its own content
 * area. On every path the background is then sized from the display height, even after finish was
 * called.
 */
package com.tordera.diabetesconnect.android.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.DiabetesConnectApplication;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.fragments.IntroAuswahlFragment;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;

public class IntroActivity extends BaseActivity {
	private final String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		DiabetesConnectApplication.killApplication = false;

		// start Crashlytics only for builds not signed with the debug certificate
		if (!Util.getInstance().isDebugCertificate(this)) {
			Crashlytics.start(this);
		}
		else{
			Log.w(LOG_TAG, String.format("Crashlytics has not been started"));
		}

		setContentView(R.layout.activity_intro);

		setTitle(R.string.app_name);


		if (IsRegistrationComplete.getInstance().get(this)) {

			if (IsWizardComplete.getInstance().get(this)) {

				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the intro screen from the task, so Back from the next screen
				// does not return here. finish does not end onCreate, so the background setup
				// below still runs.
				finish();
			}

			else {
				// die Wizard-Activity starten
				Intent intent = new Intent(this, WizardActivity.class);
				startActivity(intent);
				finish();
			}
		}
		else {
			showAuswahl();
		}

		Display display = getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(this, findViewById(android.R.id.content), display.getHeight());



	}



	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	// interne Helper -----------------------------------------------------------------------------

	private void showAuswahl(){
		// Replaces whatever is in R.id.content without adding a back-stack entry, so Back leaves
		// the activity instead of emptying the container.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content, new IntroAuswahlFragment()).commit();
	}

}
