/*
 * Refreshes diary data after a system time, time zone or locale change. For each of these
 * broadcasts it notifies observers of the ViewTagebuch content URI. A locale change also sets a
 * flag and starts a full sync.
 */
package com.tordera.diabetesconnect.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordera.diabetesconnect.android.preferences.HasLocaleChanged;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.SyncService;

public class ConfigChangedReceiver extends BroadcastReceiver {

	private final String LOG_TAG = getClass().getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, String.format("ConfigChangedReceiver received action: %s", intent.getAction()));
		if(Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()))
		{
			context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		}
		else if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
		{
			context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
			// The flag is raised before the sync starts, so the sync and any other reader can see
			// that the locale changed.
			HasLocaleChanged.getInstance().set(context, true);
			SyncService.startExplicit(context, SyncService.SyncType.FULL);
		}
		else if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction()))
		{
			context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		}
	}

}
