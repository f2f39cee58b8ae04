/*
 * Checks under Robolectric that a fresh launch through AppLauncher lands on IntroActivity, and
 * that this screen holds both the btn_registrieren and btn_einloggen views.
 */
package com.tordera.diabetesconnect.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordera.diabetesconnect.android.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsChoiceBetweenRegisterAndLogin() {
        // Robolectric starts each test with empty app state, so this is the screen the app opens
        // first.
        Activity activity = AppLauncher.launch();

        assertTrue(activity instanceof IntroActivity);
        assertNotNull(activity.findViewById(R.id.btn_registrieren));
        assertNotNull(activity.findViewById(R.id.btn_einloggen));
    }
}
