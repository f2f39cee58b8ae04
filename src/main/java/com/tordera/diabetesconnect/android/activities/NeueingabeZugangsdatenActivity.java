/*
 * Lets the user enter a new password for the stored username, or log out. onCreate shows the
 * stored username, which cannot be edited here, and an empty password field. The options menu
 * sends save to onSaveClicked, which writes the password preference and closes the screen only
 * when both fields are non-empty. Logout asks for confirmation first. It then stops the sync
 * service and clears the database, and clears all preferences only if the database clear
 * succeeded; after that a dialog sets the application kill flag and finishes. Back and the up
 * button both go to the home screen instead of the previous activity.
 */
package com.tordera.diabetesconnect.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.DiabetesConnectApplication;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.services.SyncService;

public class NeueingabeZugangsdatenActivity extends BaseActivity
{
	/**
	 * Filled once in onCreate from the username preference and only checked for emptiness on save;
	 * its text is never written back.
	 */
	private TextView txtTextUsername;
	private EditText editTextPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neueingabe_zugangsdaten);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setTitle(R.string.neueingabe_zugangsdaten);

		View contentView = findViewById(android.R.id.content);

		txtTextUsername = (TextView) contentView.findViewById(R.id.txt_text_username);
		// An empty stored username makes onSaveClicked refuse every save with the e-mail-required
		// error, because the user cannot type into this view.
		txtTextUsername.setText(Username.getInstance().get(this.getContext()));

		editTextPassword = (EditText) contentView.findViewById(R.id.edit_text_password);

		Display display = getWindowManager().getDefaultDisplay();

		Util.getInstance().setApplicationBackground(this, contentView,
				display.getHeight());
	}

	@Override
	public void onBackPressed()
	{
		// Starts the launcher home intent instead of calling super, so this activity is not
		// finished and stays in its task under the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.zugangsdaten, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;

		switch (item.getItemId())
		{
		case android.R.id.home:
		    // The up arrow reuses the back behaviour, so it also leaves to the home screen.
		    onBackPressed();
			break;
		case R.id.action_save:
			onSaveClicked();
			break;
		case R.id.action_logout:
			abmelden();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	/**
	 * Logout runs in two dialog steps: the positive button of the question dialog does the
	 * teardown, and the button of the success dialog ends the activity.
	 */
	private void abmelden()
	{
		DialogInterface.OnClickListener clAfterSuccess = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The flag is set before finish, so it is already set when this activity goes
				// away.
				DiabetesConnectApplication.killApplication = true;
				finish();
			}
		};

		DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SyncService.stopService(NeueingabeZugangsdatenActivity.this.getContext());

				DatabaseHelper databaseHelper = new DatabaseHelper(NeueingabeZugangsdatenActivity.this.getContext());
				
				// Preferences, including the stored credentials, are cleared only when the
				// database clear reports success; on failure they are kept and only an error
				// dialog is shown.
				if (databaseHelper.clear())
				{
					AbstractPreference.clearAll(NeueingabeZugangsdatenActivity.this.getContext());

                                        AlertDialogFactory.getInstance().showInfo(getString(R.string.abmelden_success),
                                                getContext(), clAfterSuccess);
				}
				else
				{
                    AlertDialogFactory.getInstance().showError(R.string.abmelden_error, getContext());
				}
			}
		};

                AlertDialogFactory.getInstance().showQuestion(getString(R.string.abmelden_warning), getContext(), cl, null);
	}
	
	public static void showActivity(Context context)
	{
		Intent intent = new Intent(context, NeueingabeZugangsdatenActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}


	private Context getContext()
	{
		// The anonymous listeners reach the activity through this helper, because a bare this
		// inside them refers to the listener.
		return this;
	}

	private void closeMe()
	{
		this.finish();
	}
	
	private void onSaveClicked()
	{
		// Checks run in order and stop at the first empty field. For example, a set username with
		// an empty password shows the password-required error and keeps the screen open.
		if (TextUtils.isEmpty(txtTextUsername.getText()))
		{
                    AlertDialogFactory.getInstance().showError(R.string.registrierung_pflichtfeld_email, getContext());
		}
		else if (TextUtils.isEmpty(editTextPassword.getText()))
		{
                    AlertDialogFactory.getInstance().showError(R.string.registrierung_pflichtfeld_passwort, getContext());
		}
		else
		{
			// Only the password is saved; the username preference stays as it was.
			Password.getInstance().set(getContext(), editTextPassword.getText().toString());
			closeMe();
		}
	}
}
