/*
 * Builds and shows the app's alert dialogs through one shared instance, which getInstance creates
 * on its first call. Each show method makes a new AlertDialog.Builder on the given context, sets
 * the message and one or two buttons, and shows the dialog at once. The showError overloads pass
 * down to the three-argument one: a resource id becomes its string and a missing listener becomes
 * null. Nothing is kept between calls except the instance itself.
 */
package com.tordera.diabetesconnect.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows the app's message and question dialogs. A null listener just closes the dialog.
 */
public class AlertDialogFactory {

	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static AlertDialogFactory instance;

	public static AlertDialogFactory getInstance() {
		if (instance == null) {
			instance = new AlertDialogFactory();
		}
		return instance;
	}

	public void showError(int resId, Context context) {
		// The context resolves the resource id to its text before the string overload runs, so the
		// same context must be able to read the app's resources.
		showError(context.getString(resId), context);
	}

	public void showError(String message, Context context) {
		showError(message, context, null);
	}

	public void showError(String message, Context context, OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	/**
	 * The info dialog's single button is the neutral one.
	 */
	public void showInfo(String message, Context context, OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message)
				.setNeutralButton(android.R.string.ok, listener).show();
	}

	public void showQuestion(String message, Context context, OnClickListener positive, OnClickListener negative) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, negative).show();
	}

	public void showYesNoQuestion(String message, Context context, OnClickListener yes, OnClickListener no) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.yes, yes)
				.setNegativeButton(android.R.string.no, no).show();
	}

	/**
	 * Like {@link #showYesNoQuestion} for a message with HTML links, which can be followed.
	 */
	public void showYesNoQuestionWithLink(String message, Context context, OnClickListener yes, OnClickListener no) {
		// The message is parsed as HTML so that anchors become link spans. The message view is
		// looked up only after show(), because the dialog builds its views at that point. Without
		// LinkMovementMethod the links would still look like links but would not react to taps.
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(Html.fromHtml(message))
				.setPositiveButton(android.R.string.yes, yes)
				.setNegativeButton(android.R.string.no, no).show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Here the caller supplies both button labels as string resource ids, while the other question
	 * dialogs always use ok/cancel or yes/no.
	 */
	public void showCustomQuestion(String title, String message, Context context, OnClickListener positive,
			OnClickListener negative, int positiveLabel, int negativeLabel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveLabel, positive)
				.setNegativeButton(negativeLabel, negative).show();
	}
}
