/*
 * Shows the account screen: profile values read from preferences, the subscription state and a
 * promotion-code entry. Its menu opens the editing screens or logs out. Logout asks for
 * confirmation, then stops sync, turns off notifications and clears the database. Only if that
 * clear succeeds are all preferences cleared and the activity finished. A promotion code goes from
 * a dialog to an AsyncTask that posts it off the main thread; the result shows an error or starts
 * a purchases sync. The fragment listens to both view clicks and dialog buttons, and the dialog's
 * edit text is kept in a field so the button handler can read it.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.PostPromotionCodeLogic;
import com.tordera.diabetesconnect.android.communication.PostPromotionCodeResponse;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.DiabetesTyp;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.Nachname;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.preferences.Vorname;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.widgets.TypefacedButton;
import com.tordera.diabetesconnect.android.widgets.TypefacedTextView;

import java.util.Calendar;

public class EinstellungenAccountFragment extends EinstellungenSubFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Replaced each time the promotion dialog is built and read by its positive button; null until
     * the dialog is first shown.
     */
    private EditText mEditText;
    /**
     * Its click is routed to onClick(View), which decides between the already-premium notice and
     * the code dialog.
     */
    private TypefacedButton mPromoButton;
    private final String LOG_TAG = EinstellungenAccountFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_account, container, false);

        this.mPromoButton = (TypefacedButton) view.findViewById(R.id.btn_promotion);
        this.mPromoButton.setOnClickListener(this);

        // The displayed values are read once when the view is created; onResume does not refresh
        // them.
        this.refreshDisplayData(view);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.einstellungen_account);
        GoogleAnalyticsHelper.trackScreen(this.getActivity().getApplicationContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_edit_userdata:
                Util.showFragment(this.getFragmentManager(), new EinstellungenAccountStammdatenAendernFragment());
                handled = true;
                break;
            case R.id.action_change_username:
                Util.showFragment(this.getFragmentManager(), new EinstellungenAccountNutzernamenAendernFragment());
                handled = true;
                break;
            case R.id.action_change_password:
                Util.showFragment(this.getFragmentManager(), new EinstellungenAccountPasswortAendernFragment());
                handled = true;
                break;
            case R.id.action_logout:
                this.abmelden();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void abmelden() {
        // Passed to the success info dialog; its click finishes the hosting activity.
        final DialogInterface.OnClickListener clAfterSuccess = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EinstellungenAccountFragment.this.getActivity().finish();
            }
        };

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sync is stopped before the database is cleared, following the same order as the
                // notification step below.
                SyncService.stopService(getContext());

                //Disable notifications before database is erased
                NotificationService.disableAllNotifications(getContext());

                // Preferences are cleared only when the database clear returns true. On failure
                // they are kept and only an error is shown, so the user stays logged in.
                if (new DatabaseHelper(EinstellungenAccountFragment.this.getContext()).clear()) {
                    AbstractPreference.clearAll(EinstellungenAccountFragment.this.getContext());

                    AlertDialogFactory.getInstance().showInfo(EinstellungenAccountFragment.this.getString(R.string.abmelden_success),
                            EinstellungenAccountFragment.this.getContext(), clAfterSuccess);
                } else {
                    AlertDialogFactory.getInstance().showError(R.string.abmelden_error, EinstellungenAccountFragment.this.getContext());
                }
            }
        };

        // The negative listener is null, so declining only closes the question.
        AlertDialogFactory.getInstance().showQuestion(this.getString(R.string.abmelden_warning), this.getContext(), cl, null);
    }

    private void refreshDisplayData(View rootView) {
        ((TextView) rootView.findViewById(R.id.txt_nutzername)).setText(Username.getInstance().get(this.getContext()));
        ((TextView) rootView.findViewById(R.id.txt_vorname)).setText(Vorname.getInstance().get(this.getContext()));
        ((TextView) rootView.findViewById(R.id.txt_nachname)).setText(Nachname.getInstance().get(this.getContext()));
        ((TextView) rootView.findViewById(R.id.txt_geschlecht)).setText(Geschlecht.getInstance().getString(this.getContext()));
        ((TextView) rootView.findViewById(R.id.txt_diabetesTyp)).setText(DiabetesTyp.getInstance().getString(this.getContext()));
        TypefacedTextView subscriptionStatusTextView = (TypefacedTextView) rootView.findViewById(R.id.txt_subscriptionStatus);
        Button button = (Button) rootView.findViewById(R.id.no_subscription_button);
        // A valid subscription shows the status text and hides the purchase button; otherwise the
        // button is shown and wired to onClick(View).
        if (SubscriptionHandler.hasValidSubscription(getContext())) {
            button.setVisibility(View.GONE);
            subscriptionStatusTextView.setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            String subscriptionStatusText;

            // An end time of -1 marks a subscription without an end date and shows the lifetime
            // text. Any other value is epoch milliseconds, shown in the device's short date format
            // after haveSubText.
            if (SubscriptionEndTime.getInstance().get(getActivity().getApplicationContext()) != -1) {
                calendar.setTimeInMillis(SubscriptionEndTime.getInstance().get(getActivity().getApplicationContext()));
                subscriptionStatusText = getResources().getString(R.string.haveSubText) +
                        " " +
                        DateFormat.getDateFormat(getActivity().getApplicationContext()).format(calendar.getTime());
            } else {
                subscriptionStatusText = getResources().getString(R.string.lifetimeSubscriptionText);
            }

            subscriptionStatusTextView.setText(subscriptionStatusText);
        } else {
            subscriptionStatusTextView.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            button.setText(getResources().getString(R.string.noSubButtonText));
            button.setOnClickListener(this);
        }
    }

    /**
     * Returns the hosting activity, so it is null while the fragment is detached.
     */
    public Context getContext() {
        return this.getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_subscription_button:
                // Opens the subscription dialog under a fixed tag.
                Util.showDialogFragment(getFragmentManager(), new SubscriptionDialogFragment(), "subscription_dialog_fragment");
                break;
            case R.id.btn_promotion:
                // Users with a valid subscription get a notice instead of the code dialog.
                if (SubscriptionHandler.hasValidSubscription(getContext())) {
                    AlertDialogFactory.getInstance().showInfo(this.getString(R.string.promotionCode_alreadyPremium), this.getContext(), null);
                } else {
                    this.showPromotionCodeDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showPromotionCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_promotion, null);
        this.mEditText = (EditText) view.findViewById(R.id.editText);
        // Single-line mode keeps the code on one line.
        this.mEditText.setSingleLine(true);

        builder.setView(view);

        builder.setTitle(this.getString(R.string.btn_promotion_txt));
        // Both buttons are routed to onClick(DialogInterface, int) on this fragment.
        builder.setPositiveButton(this.getString(android.R.string.ok), this);
        builder.setNegativeButton(this.getString(android.R.string.cancel), this);
        builder.create().show();

    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                Editable editable = this.mEditText.getText();

                // Only an exactly empty string counts as missing; a code of spaces is sent as it
                // is. The notice's listener is this fragment, so its button click comes back into
                // this same method.
                if (editable.toString().isEmpty()) {
                    AlertDialogFactory.getInstance().showInfo(this.getString(R.string.missingPromotioncode), this.getActivity(), this);
                } else {
                    // The code travels to doInBackground as params[0].
                    new PostPromotionCodeTask().execute(editable.toString());
                }

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    }


    class PostPromotionCodeTask extends AsyncTask<String, Void, PostPromotionCodeResponse> {

        /**
         * Shown from onPreExecute until onPostExecute.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs.
            this.mProgressDialog = ProgressDialog.show(EinstellungenAccountFragment.this.getContext(),
                    null, EinstellungenAccountFragment.this.getString(R.string.sendingPromotioncode), true, false);
        }

        @Override
        protected PostPromotionCodeResponse doInBackground(String... params) {
            // Only the first parameter is read; extra ones are ignored.
            String promotionCode = params[0];
            PostPromotionCodeResponse res = null;

            // Any exception from the request is logged and leaves res null, which onPostExecute
            // treats as a failed request.
            try {
                res = new PostPromotionCodeLogic(EinstellungenAccountFragment.this.getContext(),
                        promotionCode).run();
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }

            return res;
        }

        @Override
        protected void onPostExecute(PostPromotionCodeResponse postPromotionCodeResponse) {
            // Dismissed only if it is still showing.
            if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }

            // request failed, nothing to evaluate
            if (postPromotionCodeResponse == null) {
                return;
            }

            // Checked in order: expired, then invalid, then usable. A response that matches none
            // of them shows nothing. Only a usable code starts the purchases sync.
            if (postPromotionCodeResponse.isPromotionCodeExpired()) {
                AlertDialogFactory.getInstance().showError(EinstellungenAccountFragment.this.getContext().getResources()
                        .getString(R.string.codeexpired), EinstellungenAccountFragment.this.getContext());
            } else if (postPromotionCodeResponse.isPromotionCodeInvalid()) {
                AlertDialogFactory.getInstance().showError(EinstellungenAccountFragment.this.getContext().getResources()
                        .getString(R.string.codeinvalid), EinstellungenAccountFragment.this.getContext());
            } else if (postPromotionCodeResponse.isUsable()) {
                SyncService.startExplicit(EinstellungenAccountFragment.this.getContext(), SyncService.SyncType.PURCHASES);
            }
        }
    }

}
