/*
 * Shows the diary entry types with on/off switches, using one of two paths chosen by API level. On
 * Honeycomb and later it reads the tagebuchOrder table directly into one list passed to both a
 * drag-and-drop list view and its array adapter. Earlier versions use a cursor adapter fed by a
 * CursorLoader on DiaryOrder.CONTENT_URI. On either path, toggling a switch writes is_on straight
 * to the table, stamps DiaryOrderModifiedUTC, then refreshes whichever adapter is in use. Without
 * a valid subscription, a subscription dialog is shown when the view is created.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.adapter.SettingsDiaryOrderDragNDropAdapter;
import com.tordera.diabetesconnect.android.adapter.SettingsDiaryOrderNormalAdapter;
import com.tordera.diabetesconnect.android.preferences.DiaryOrderModifiedUTC;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.widgets.DragNDropListView;

import java.util.ArrayList;

public class SettingsDiaryOrderFragment extends EinstellungenSubListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
	private SettingsDiaryOrderNormalAdapter mCursorAdapter;
	private SettingsDiaryOrderDragNDropAdapter mArrayAdapter;
	private ArrayList<SettingsDiaryOrderDragNDropAdapter.DragNDropListItem> mListItems;
	/**
	 * Application context taken in onCreate; used for the database, subscription and preference
	 * calls.
	 */
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();

		// The cursor adapter exists only below Honeycomb; on newer versions mCursorAdapter stays
		// null, which is why the loader is also started only on the pre-Honeycomb branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Honeycomb 3.0 (11)
			mCursorAdapter = new SettingsDiaryOrderNormalAdapter(mContext, null, this);
			setListAdapter(mCursorAdapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Honeycomb 3.0 (11)
			rootView = inflater.inflate(R.layout.fragment_settings_diary_order_dragndrop, container, false);

			mListItems = getListItems();

			mArrayAdapter = new SettingsDiaryOrderDragNDropAdapter(mContext, 
					R.layout.fragment_settings_diary_order_dragndrop_listitem,
					R.id.fragment_diary_order_dragndrop_listitem_name,
					mListItems, this);
			final DragNDropListView listView = (DragNDropListView) rootView.findViewById(android.R.id.list);
			// The list view and the adapter receive the same list object, so both work on one set
			// of items.
			listView.setList(mListItems);
			
			setListAdapter(mArrayAdapter);
		} else {
			rootView = inflater.inflate(R.layout.fragment_settings_diary_order_normal, container, false);

			// Loader id 0 is this fragment's only loader; its callbacks swap cursors into
			// mCursorAdapter, which is non-null only on this path.
			getLoaderManager().initLoader(0, null, this);
		}

		checkPremium(rootView);
		
		return rootView;
	}

	private void checkPremium(View rootView) {
		boolean isPremium = SubscriptionHandler.hasValidSubscription(mContext);

		// The settings view is still built and returned; the dialog is added on top of it.
		if (!isPremium) {
			Util.showDialogFragment(getFragmentManager(), new SubscriptionDialogFragment(), "subscription_dialog_fragment");
		}
	}

	private ArrayList<SettingsDiaryOrderDragNDropAdapter.DragNDropListItem> getListItems() {

		DatabaseHelper dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String[] columns = new String[] {"type_as_int", "is_on", "ordering"};

		// Rows come back sorted by ordering, so the list starts in the saved display order.
		Cursor cursor = db.query("tagebuchOrder", columns, null, null, null, null, "ordering");

		ArrayList<SettingsDiaryOrderDragNDropAdapter.DragNDropListItem> arraylist = new ArrayList<SettingsDiaryOrderDragNDropAdapter.DragNDropListItem>();

		SettingsDiaryOrderDragNDropAdapter.DragNDropListItem item;
		// An empty table yields an empty list, since moveToFirst returns false and the loop never
		// runs.
		if (cursor.moveToFirst()) {
			do {
				item = new SettingsDiaryOrderDragNDropAdapter.DragNDropListItem();
				item.mType = cursor.getInt(cursor.getColumnIndex("type_as_int"));
				item.mIsOn = DatabaseHelper.isTrue(cursor, "is_on");
				item.mName = Util.getInstance().typeToDiaryOrderName(getActivity().getApplicationContext(), item.mType);
				arraylist.add(item);

			} while (cursor.moveToNext());
		}

		// Cursor and database are closed before returning; the items hold only the int, boolean
		// and string values read out, not the cursor.
		cursor.close();
		db.close();

		return arraylist;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setTitle(R.string.settings_diary);
		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Sorted by ordering, matching the order used by getListItems.
		return new CursorLoader(getActivity(), // Parent activity context
		        DiaryOrder.CONTENT_URI, // Table to query
		        null, // Projection to return
		        null, // No selection clause
		        null, // No selection arguments
		        "ordering"); // Default sort order
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mCursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch's tag must hold the Integer type; the cast and unboxing fail on a missing or
		// differently typed tag.
		int type = (Integer) buttonView.getTag();

		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("is_on", isChecked ? 1 : 0);

		// The selection is built inline, e.g. type 4 gives type_as_int=4, and every row with that
		// type is updated.
		db.update("tagebuchOrder", cv, String.format("%s=%s", "type_as_int", type), null);

		db.close();

		// Records when the order settings last changed, as milliseconds since the epoch.
		DiaryOrderModifiedUTC.getInstance().set(mContext, System.currentTimeMillis());

		// On old API levels, notifying the URI makes the CursorLoader requery and refresh the
		// list. On newer ones the in-memory list was read once and is not observed, so the adapter
		// is updated directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Honeycomb 3.0 (11)
			mContext.getContentResolver().notifyChange(DiaryOrder.CONTENT_URI, null);
		} else {
			mArrayAdapter.setChecked(isChecked, type);
		}
	}

	public static class TagObject {
		public int mPosition;
		public int mType;
	}
}
