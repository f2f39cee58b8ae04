/*
 * Offers the predefined medications for selection. These are rows with is_user_defined and
 * is_selected false and no client_deleted_utc_millis, loaded through a CursorLoader into a
 * CursorAdapter. Tapping one sets it active and selected and flags it as updated locally. It then
 * notifies observers of the medication-plus-intake view, starts the medication sync and pops this
 * screen off the back stack. Selected rows fail the query filter, so a chosen medication is not
 * offered again.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.ViewMedikamentPlusEinnahmen;
import com.tordera.diabetesconnect.android.services.SyncService;

public class EinstellungenMedikamenteAuswahlFragment extends EinstellungenSubListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	/** The Adapter which will be used to populate the ListView with Views. */
	private MedikamentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts with no cursor; rows appear when onLoadFinished swaps in the loaded one.
		adapter = new MedikamentAdapter(getContext(), null);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_einstellungen_medikamente_auswahl, null);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

		// initLoader with id 0 reuses an existing loader when the view is recreated.
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		super.setTitle(R.string.standard_medikamente);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		ContentValues cv = new ContentValues();
		// Both flags are set together, and is_selected=1 is what drops the row out of this list's
		// query.
		cv.put("is_active", 1);
		cv.put("is_selected", 1);
		AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);

		// The list id is the row's _id value, so exactly that medication row is updated.
		final String where = String.format("%s=?", "_id");
		getContext().getContentResolver()
				.update(Medikament.CONTENT_URI, cv, where, new String[]{Long.toString(id)});
		// The update targets Medikament.CONTENT_URI, so observers of the combined view URI are
		// told explicitly here.
		getContext().getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
		SyncService.startExplicit(getContext(), SyncService.SyncType.MEDIKAMENTE);

		// Runs after the update and the sync start, returning to the screen that opened this list.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	public Context getContext() {
		return getActivity();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The two ? placeholders bind in order to is_selected and is_user_defined, both set to
		// DB_FALSE_STRING, so only unselected predefined medications load.
		return new CursorLoader(getActivity(), Medikament.CONTENT_URI,
				null, String.format("%s IS NULL AND %s=? AND %s=? AND %s IS NULL", "client_deleted_utc_millis",
				"is_selected", "is_user_defined", "client_deleted_utc_millis"),
				new String[]{ DatabaseHelper.DB_FALSE_STRING, DatabaseHelper.DB_FALSE_STRING }, Medikament.getSortOrder(false));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.adapter.swapCursor(null);
	}

	/**
	 * The Adapter which will be used to populate the ListView with Views.
	 */
	private class MedikamentAdapter extends CursorAdapter {
		private final LayoutInflater layoutInflater;

		public MedikamentAdapter(Context context, Cursor cursor) {
			// autoRequery is false; fresh data comes only through the loader callbacks.
			super(context, cursor, false);
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View convertView = layoutInflater.inflate(R.layout.fragment_einstellungen_medikamente_auswahl_listitem, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.viewMedikament = (TextView) convertView.findViewById(R.id.txt_medikament);
			convertView.setTag(viewHolder);

			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor currentItem) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			// The column index is looked up on each bind from the cursor passed in.
			int idxName = currentItem.getColumnIndex("name");
			viewHolder.viewMedikament.setText(currentItem.getString(idxName));
		}

		private class ViewHolder {
			private TextView viewMedikament;
		}
	}
}
