/*
 * Maps the three notification kinds to a display name, an icon, a dialog message and a toast
 * message, and builds the reminder dialog from those pieces. Each lookup switches on the
 * NotificationTyp codes 0 to 2; for other codes getName returns null, getImage returns -1, and
 * both message methods fall back to a generic string. getNotificationDialog combines
 * getDialogMessage and getImage and wires its two buttons to either dismiss or open
 * EintragActivity.
 */
package com.tordera.diabetesconnect.android.provider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.EintragActivity;

/**
 * Enthält Funktionen, welche für jeden Notificationtyp gleich sind.
 * 
 */
public class EntryNotification {

	public static final String ENTRY_ID = "ENTRY_ID";

	/**
	 * Liefert zum übergebenen Notificationtyp den zugehörigen Namen.
	 * 
	 * @param notificationTyp
	 *            NotificationTyp.
	 * @param context
	 *            Context
	 * @return Liefert zum gewählten Notificationtyp den zugehörigen Namen.
	 */
	public static String getName(Integer notificationTyp, Context context) {
		String value = null;

		// Switching on the Integer unboxes it, so a null type throws NullPointerException here and
		// in every lookup below.
		switch (notificationTyp) {
		case NotificationTyp.Blutzucker:
			value = context.getString(R.string.notification_blutzucker);
			break;

		case NotificationTyp.Insulin:
			value = context.getString(R.string.notification_insulin);
			break;

		case NotificationTyp.Allgemein:
			value = context.getString(R.string.notification_allgemein);
			break;
		}

		return value;

	}

	/**
	 * Liefert zum übergebenen Notificationtyp das zugehörigen Bild.
	 * 
	 * @param notificationTyp
	 *            NotificationTyp.
	 * @return Liefert zum übergebenen Notificationtyp das
	 *         entsprechende Bild.
	 */
	public static int getImage(Integer notificationTyp) {
		// -1 stays for codes outside 0 to 2 and is passed as is to setIcon by
		// getNotificationDialog.
		int value = -1;

		switch (notificationTyp) {
		case NotificationTyp.Blutzucker:
			value = R.drawable.entry_blutzucker;
			break;

		case NotificationTyp.Insulin:
			value = R.drawable.entry_medikament_insulin;
			break;

		case NotificationTyp.Allgemein:
			value = R.drawable.entry_reminder;
			break;
		}

		return value;

	}

	/**
	 * Liefert für das übergebene NotificationTyp die richtige Dialogallert.
	 * 
	 * @param notificationType
	 * @param context
	 * @return
	 */
	public static AlertDialog getNotificationDialog(Integer notificationType,
			Context context) {

		final String tdText = getDialogMessage(notificationType, context);

		// The negative button only cancels the dialog; the positive button opens the entry screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.notification_dialog_title))
				.setIcon(getImage(notificationType))
				.setMessage(tdText)
				.setNegativeButton(
						context.getString(R.string.notification_dialog_button1),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// User cancelled the dialog
								dialog.cancel();
							}
						})

				// Set the alert dialog: Positive Button
				.setPositiveButton(
						context.getString(R.string.notification_dialog_button2),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								// DialogInterface has no getContext, so the cast to Dialog reaches
								// the context the dialog was built with; that context starts
								// EintragActivity with no extras.
								Dialog dialog = (Dialog) dialogInterface;
								Intent intent = new Intent(dialog.getContext(),
										EintragActivity.class);

								dialog.getContext().startActivity(intent);
							}
						});

		return builder.create();
	}
	
	public static String getDialogMessage(Integer notificationTyp, Context context) {
		String value = "";

		switch (notificationTyp) {
		case NotificationTyp.Blutzucker:
			value = context
					.getString(R.string.notification_dialog_text_blutzucker);
			break;

		case NotificationTyp.Insulin:
			value = context
					.getString(R.string.notification_dialog_text_insulin);
			break;

		case NotificationTyp.Allgemein:
			value = context
					.getString(R.string.notification_dialog_text_allgemein);
			break;
			
		// Any code outside 0 to 2 gets the generic entry text, so the dialog always has a message.
		default:
			value = context
			.getString(R.string.notification_dialog_text_eintrag);
			break;
		}

		return value;
	}
	
	public static String getToastMessage(Integer notificationTyp, Context context) {
		String value = "";

		switch (notificationTyp) {
		case NotificationTyp.Blutzucker:
			value = context
					.getString(R.string.notification_toast_text_blutzucker);
			break;

		case NotificationTyp.Insulin:
			value = context
					.getString(R.string.notification_toast_text_insulin);
			break;

		case NotificationTyp.Allgemein:
			value = context
					.getString(R.string.notification_toast_text_allgemein);
			break;
			
		// Unknown codes reuse the dialog title string as the toast text.
		default:
			value = context
			.getString(R.string.notification_dialog_title);
			break;
		}

		return value;
	}

	/**
	 * Integer codes for the notification kinds; every lookup above switches on them, so a new kind
	 * needs a case in each.
	 */
	public abstract class NotificationTyp {
		public final static int Blutzucker = 0;
		public final static int Insulin = 1;
		public final static int Allgemein = 2;
	}

}
