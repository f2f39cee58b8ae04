/*
 * Background task that copies the app database file diabetesconnect.sqlite to the root of external
 * storage under the same name. It then shows a long toast with the copy's path, or "Export failed"
 * when the copy threw.
 */
package com.tordera.diabetesconnect.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Copies the app's SQLite file to external storage (debug menu).
 */
public class ExportDatabaseFileTask extends AsyncTask<Void, Void, File> {

  private final Context ctx;
  private final String LOG_TAG = this.getClass().getSimpleName();

  public ExportDatabaseFileTask(Context ctx) {
    this.ctx = ctx;
  }

  /**
   * Returns the copy, or null when copying failed.
   */
  @Override
  protected File doInBackground(Void... voids) {
    File database = ctx.getDatabasePath("diabetesconnect.sqlite");
    // copyFile overwrites any file of the same name already at this location.
    File export = new File(Environment.getExternalStorageDirectory(), database.getName());
    try {
      FileUtils.copyFile(database, export);
      return export;
    } catch (Exception e) {
      Log.e(LOG_TAG, "", e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(File export) {
    // Runs on the UI thread, where the toast must be shown. A null result from doInBackground
    // selects the failure text.
    Toast.makeText(ctx, export == null ? "Export failed" : export.getAbsolutePath(), Toast.LENGTH_LONG).show();
  }
}
