/* Stand-in for AppRate (com.tjeannin.apprate, not served): only what the app calls. init() counts launches and the
 * days since the first launch in SharedPreferences and shows the rate dialog once both thresholds are met.
 * "Rate" opens the store page and "No" stops it for good, "Later" starts counting again. */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRate {
    private static final String LOG_TAG = "AppRate";
    private static final String PREFS = "apprate_prefs";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW = "dont_show_again";

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder dialogBuilder;
    private long minDays;
    private long minLaunches;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        dialogBuilder = builder;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        minDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        minLaunches = launches;
        return this;
    }

    public void init() {
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();
        if (launches >= minLaunches && now - firstLaunch >= minDays * 24L * 60 * 60 * 1000) {
            showDialog();
        }
    }

    private void showDialog() {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle("Rate this app")
                    .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate it", null)
                    .setNegativeButton("No, thanks", null)
                    .setNeutralButton("Later", null);
        }
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        setClick(dialog, DialogInterface.BUTTON_POSITIVE, () -> {
            prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                Log.w(LOG_TAG, "no store app", e);
            }
        });
        setClick(dialog, DialogInterface.BUTTON_NEGATIVE,
                () -> prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply());
        setClick(dialog, DialogInterface.BUTTON_NEUTRAL, () -> prefs.edit()
                .putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply());
    }

    /** The builder's buttons carry no listeners, so the actions are attached to the shown buttons. */
    private static void setClick(final AlertDialog dialog, int which, final Runnable action) {
        if (dialog.getButton(which) != null) {
            dialog.getButton(which).setOnClickListener(v -> {
                action.run();
                dialog.dismiss();
            });
        }
    }
}
