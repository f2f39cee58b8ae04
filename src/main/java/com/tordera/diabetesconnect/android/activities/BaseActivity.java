package com.tordera.diabetesconnect.android.activities;

import android.support.v7.app.ActionBarActivity;

/**
 * Base class of the app's activities: an action bar activity with support fragments.
 */
public abstract class BaseActivity extends ActionBarActivity {
}
