/* Stand-in for Crashlytics (com.crashlytics.android, not served): only what the app calls. Keeps what it is given
 * in static fields and writes it to the log instead of sending it anywhere. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final String LOG_TAG = "Crashlytics";

    public static Context context;
    public static String userEmail;
    public static String userIdentifier;
    public static Throwable lastException;
    public static final Map<String, Object> keys = new LinkedHashMap<>();

    public static void start(Context ctx) {
        context = ctx.getApplicationContext();
        Log.i(LOG_TAG, "start: " + ctx.getPackageName());
    }

    public static void logException(Throwable throwable) {
        lastException = throwable;
        Log.e(LOG_TAG, "logException (keys " + keys + ")", throwable);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.i(LOG_TAG, "setUserEmail: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(LOG_TAG, "setUserIdentifier: " + identifier);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
        Log.i(LOG_TAG, "setInt: " + key + "=" + value);
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
        Log.i(LOG_TAG, "setString: " + key + "=" + value);
    }
}
