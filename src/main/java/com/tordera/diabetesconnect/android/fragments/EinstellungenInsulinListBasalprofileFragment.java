/*
 * Lists basal profiles that have no client_deleted_utc_millis, newest client change first, through
 * a CursorLoader that feeds a CursorAdapter. Tapping a row opens the profile fragment with that
 * row's id, and the add menu item opens it with null. A long press stores the row id and asks a
 * yes/no question. On yes, the row is updated with the local delete properties rather than
 * removed, and a basal profile sync is started.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Basalprofil;
import com.tordera.diabetesconnect.android.services.SyncService;

import java.text.NumberFormat;
import java.util.Locale;

public class EinstellungenInsulinListBasalprofileFragment extends EinstellungenSubListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,
		DialogInterface.OnClickListener {
	/** The Adapter which will be used to populate the ListView with Views. */
	private BasalprofilAdapter adapter;
	/**
	 * Set on long press and read when the dialog is answered. Only one id is held, so a second
	 * long press before answering replaces it.
	 */
	private long mCurrentItemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Starts with no cursor; rows appear once onLoadFinished swaps in the loaded one.
		this.adapter = new BasalprofilAdapter(getContext(), null);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_einstellungen_insulin_listbasalprofile, null);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

		// initLoader with id 0 reuses an existing loader when the view is recreated instead of
		// querying again.
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		super.setTitle(R.string.einstellungen_basalprofile);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.hinzufuegen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;

		switch (item.getItemId()) {
			case R.id.action_add:
				// A null id tells the profile fragment to create a new profile.
				showBasalprofil(null);
				selected = true;
				break;
			default:
				selected = super.onOptionsItemSelected(item);
		}

		return selected;
	}

	@Override
	public void onListItemClick(ListView listview, View v, int position, long id) {
		// For a CursorAdapter the id is the row's _id value, which the profile fragment receives.
		showBasalprofil(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view exists only after view creation, so the long-click listener is attached
		// here.
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mCurrentItemId = id;

		final AlertDialogFactory aDF = AlertDialogFactory.getInstance();
		final Context ctx = getContext();
		aDF.showYesNoQuestion(ctx.getString(R.string.delete_sport_dialog_title), ctx, this, this);

		// Returning true consumes the long press so the normal item click does not also open the
		// profile.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button does nothing, and mCurrentItemId keeps its value.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			ContentValues cV = new ContentValues();
			// The row is kept and flagged through setDirtyPropertiesOnDeleteLocal before the sync
			// service is started, instead of being deleted through the resolver.
			AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(cV, true);

			final String whereCondition = String.format("%s=?", "_id");
			getContext().getContentResolver()
				.update(Basalprofil.CONTENT_URI, cV, whereCondition, new String[]{Long.toString(mCurrentItemId)});

			SyncService.startExplicit(getContext(), SyncService.SyncType.BASALPROFILE);
		}
	}

	public Context getContext() {
		return getActivity();
	}

	private void showBasalprofil(Long id) {
		EinstellungenInsulinBasalprofilFragment f = new EinstellungenInsulinBasalprofilFragment();
		f.setBasalprofilId(id);
		Util.showFragment(getActivity().getSupportFragmentManager(), f);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Descending on client_modified_utc_millis puts the most recently changed profile at the
		// top.
		String sortOrder = String.format("%s DESC", "client_modified_utc_millis");
		return new CursorLoader(getActivity(), Basalprofil.CONTENT_URI,
				null, String.format("%s is NULL", "client_deleted_utc_millis"), null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursors, so the old one returned by swapCursor is not closed here.
		this.adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.adapter.swapCursor(null);
	}

	/**
	 * The Adapter which will be used to populate the ListView with Views.
	 */
	private class BasalprofilAdapter extends CursorAdapter {
		private final LayoutInflater layoutInflater;
		private final NumberFormat nf;

		public BasalprofilAdapter(Context context, Cursor cursor) {
			// autoRequery is false; fresh data comes only through the loader callbacks.
			super(context, cursor, false);
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Built once per adapter with the default locale and reused for every row.
			nf = Util.getBasalprofilInsulinmengeFormatter(Locale.getDefault());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View convertView = layoutInflater.inflate(R.layout.fragment_einstellungen_insulin_listbasalprofile_listitem, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.viewName = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.viewInsulinmenge = (TextView) convertView.findViewById(R.id.txt_insulinmenge);
			convertView.setTag(viewHolder);

			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor currentItem) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			viewHolder.viewName.setText(Basalprofil.CursorUtil.getName(currentItem));
			// The formatted amount fills the format string from insulinmenge_in_einheiten.
			viewHolder.viewInsulinmenge.setText(String.format(getString(R.string.insulinmenge_in_einheiten),
					nf.format(Basalprofil.CursorUtil.getInsulinmenge(currentItem))));
		}


		private class ViewHolder {
			private TextView viewName;
			private TextView viewInsulinmenge;
		}
	}
}
