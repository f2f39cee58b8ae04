/*
 * Runs a full sync off the UI thread and passes true or false to the AsyncTask result callbacks
 * that a subclass may override.
 */
package com.tordera.diabetesconnect.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.services.SyncService;

public abstract class InitialSyncTask extends AsyncTask<Void, Void, Boolean> {

  protected Context context;

  public InitialSyncTask(Context context) {
    this.context = context;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    boolean success = SyncService.syncFull(context);
    if (!success) {
      // On failure the database is cleared through DatabaseHelper.clear before false is returned.
      DatabaseHelper dbH = new DatabaseHelper(context);
      dbH.clear();
      return false;
    } else {
      return true;
    }
  }

}
