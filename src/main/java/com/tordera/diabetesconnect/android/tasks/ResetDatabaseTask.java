/*
 * Deletes all medication intakes and all entries through the content resolver in the background,
 * while a progress dialog shown in onPreExecute stays up until onPostExecute dismisses it.
 */
package com.tordera.diabetesconnect.android.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.MedikamentEinnahme;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

public class ResetDatabaseTask extends AsyncTask<Void, Void, Void> {

  private final Context ctx;
  private final String LOG_TAG = this.getClass().getSimpleName();
  private ProgressDialog progressDialog;

  public ResetDatabaseTask(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  protected void onPreExecute() {
    // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while rows are
    // being deleted.
    progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.eintraege_loeschen_progress), true, false);
  }

  @Override
  protected Void doInBackground(Void... voids) {
    // three relevant provider relating to our data
    // alle medi einnahmen
    ctx.getContentResolver().delete(MedikamentEinnahme.CONTENT_URI, null, null);
    // alle eintraege
    ctx.getContentResolver().delete(Eintrag.CONTENT_URI, null, null);
    // The diary view is notified explicitly, since the deletes went through other URIs and its
    // observers would otherwise not reload.
    ctx.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    progressDialog.dismiss();
  }
}
