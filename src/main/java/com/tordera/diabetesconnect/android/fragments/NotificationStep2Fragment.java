/*
 * Lists the user's active insulins or medications from the content provider so that tapping one
 * fills in a reminder text, or shows a free text field for blood-sugar and custom reminders.
 * updateLoader(id) is called with a notification type after onCreateView and picks the list to
 * load, the text to prefill and what to show. The loader callbacks feed cursors into the shared
 * adapter, onListItemClick turns a tapped row into text, and getNotificationText returns the
 * result. Arguments, when present, put the fragment in edit mode with the saved text.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.Notification;

public class NotificationStep2Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	EditText textNotification;

	/**
	 * Shared by the loader callbacks; it starts without a cursor, so the list is empty until a
	 * load finishes.
	 */
	SimpleCursorAdapter cursorAdapter;

	static final int LOADER_INSULIN = 1;

	static final int LOADER_MEDICATION = 2;

	TextView textEmpty;

	/**
	 * Set by updateLoader to the list query that last ran; onListItemClick reads it to choose the
	 * text.
	 */
	private int currentLoaderID;

	/**
	 * Arguments of the reminder being edited; null outside edit mode, so each read checks editMode
	 * first.
	 */
	private Bundle data;

	private boolean editMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
		View view = inflater.inflate(R.layout.fragment_notification_step2, container, false);
		textNotification = (EditText) view.findViewById(R.id.edit_notification_text);
		textEmpty = (TextView) view.findViewById(R.id.empty_view);
		// Binds the cursor's "name" column to the single text row of the platform list item.
		String[] fromColumns = { "name" };
		int[] toViews = { android.R.id.text1 };
		cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, fromColumns,
				toViews, 0);
		setListAdapter(cursorAdapter);
		getLoaderManager().initLoader(0, null, this);
		
		editMode = false;
		if (getArguments() != null) {
			data = getArguments();
			textNotification.setText(data.getString("notification_text"));
			editMode = true;
		}
		
		// On Done the field loses focus and the keyboard is hidden; returning false keeps the
		// default action handling.
		textNotification.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	textNotification.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textNotification.getWindowToken(), 0);
                }
                return false;
            }
        });
		
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		// Both queries skip rows with a deletion time; insulins match when any of the four
		// selection flags is true, medications when selected or user-defined. Any other id returns
		// a null loader.
		switch (id) {

		case LOADER_INSULIN:
			cursorLoader = new CursorLoader(getActivity(), Insulin.CONTENT_URI, null, String.format(
					"%s IS NULL AND ( %s=? OR %s=? OR %s=? OR %s=?)", "client_deleted_utc_millis", "is_selected_basal_insulin", "is_selected_bolus_insulin",
							"is_selected_korrektur_insulin", "is_selected_pumpen_insulin"), new String[] {
							DatabaseHelper.DB_TRUE_STRING, DatabaseHelper.DB_TRUE_STRING, DatabaseHelper.DB_TRUE_STRING,
							DatabaseHelper.DB_TRUE_STRING }, "name ASC");
			break;
		case LOADER_MEDICATION:
			cursorLoader = new CursorLoader(getActivity(), Medikament.CONTENT_URI, null, String.format(
					"%s IS NULL AND ( %s=? OR %s=? )", "client_deleted_utc_millis", "is_selected", "is_user_defined"),
					new String[] { DatabaseHelper.DB_TRUE_STRING, DatabaseHelper.DB_TRUE_STRING }, Medikament
							.getSortOrder(true, "medikament"));
			default:
				break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		cursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		cursorAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int pos, long id) {
		super.onListItemClick(listView, view, pos, id);
		// The tapped row's name fills the take-medication template; if no list has been loaded,
		// the text becomes empty.
		TextView textItem = (TextView) view.findViewById(android.R.id.text1);
		String textNotificationValue = "";
		if (currentLoaderID == LOADER_INSULIN) {
			textNotificationValue = String.format(getResources().getString(R.string.notification_text_take_medication), textItem.getText());
		} else if (currentLoaderID == LOADER_MEDICATION) {
			textNotificationValue = String.format(getResources().getString(R.string.notification_text_take_medication), textItem.getText());
		}
		textNotification.setText(textNotificationValue);
		// Moves the cursor to the end and shows the field, which updateLoader hides for list types
		// until a row is tapped.
		textNotification.setSelection(textNotification.getText().length());
		textNotification.setSelected(false);
		textNotification.setVisibility(View.VISIBLE);
	}

	public void updateLoader(int id) {
		
		// Saved text is restored first, then cleared unless editing a reminder of this same type,
		// so text from one type is not kept under another.
		if (editMode) {
			textNotification.setText(data.getString("notification_text"));
		}
		if (!editMode || id != data.getInt("type")) textNotification.setText(null);
		
		switch (id) {
		// Blood sugar needs no list: the default measuring text is filled in unless editing a
		// blood-sugar reminder, and destroying the loader lets onLoaderReset empty the adapter.
		case Notification.Type.BLUTZUCKER: // Blood sugar
			textNotification.setVisibility(View.VISIBLE);
			if (!editMode || id != data.getInt("type")) {
				textNotification.setText(getString(R.string.notification_text_measure_bloodsugar));
				textNotification.setSelection(textNotification.getText().length());
			}
			textEmpty.setVisibility(View.GONE);
			getListView().setEmptyView(null);
			getLoaderManager().destroyLoader(currentLoaderID);
			break;
		// The text field stays hidden until a row is tapped, except when editing a reminder of
		// this type.
		case Notification.Type.INSULIN: // Insulin
			textEmpty.setText(R.string.notification_no_insulin);
			getListView().setEmptyView(textEmpty);
			getLoaderManager().restartLoader(id, null, this);
			currentLoaderID = LOADER_INSULIN;
			if (!editMode || id != data.getInt("type")) {
				textNotification.setVisibility(View.GONE);
			} else {
				textNotification.setVisibility(View.VISIBLE);
			}
			break;
		case Notification.Type.MEDIKAMENT: // Medication
			textEmpty.setText(R.string.notification_no_medication);
			getListView().setEmptyView(textEmpty);
			getLoaderManager().restartLoader(id, null, this);
			currentLoaderID = LOADER_MEDICATION;
			if (!editMode || id != data.getInt("type")) {
				textNotification.setVisibility(View.GONE);
			} else {
				textNotification.setVisibility(View.VISIBLE);
			}
			break;
		case Notification.Type.EIGENE: // Custom text
			textEmpty.setVisibility(View.GONE);
			getListView().setEmptyView(null);
			getLoaderManager().destroyLoader(currentLoaderID);
			textNotification.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Null rather than the text when Util.isEmpty reports the field empty.
	 */
	public String getNotificationText() {
		return (Util.isEmpty(textNotification)) ? null : textNotification.getText().toString();
	}
}
