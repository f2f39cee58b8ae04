/*
 * Lists the user's reminders and lets them add, edit or delete one. A CursorLoader reads reminder
 * rows that have no client_deleted_utc_millis value, newest modified first, and ErinnerungAdapter
 * binds each row. A tap opens NotificationWizardFragment with the row's values, and the add action
 * opens it empty. A long press stores the row id in currentItemId and asks for confirmation; a
 * positive answer marks the row as deleted and cancels its alarm. Opening the wizard or deleting a
 * row sets hasChanges, and onBackPressed then starts a notification sync.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

public class EinstellungenErinnerungenFragment extends EinstellungenSubListFragment implements IBackPressed, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
	private ListView listView;
	/**
	 * Row id of the last long-pressed item. deleteNotification reads it, so it must only run after
	 * onItemLongClick has set it.
	 */
	private Long currentItemId;
	private ErinnerungAdapter adapter;

	/**
	 * Only read in onBackPressed. Nothing shown sets it back to false after onCreate, so one
	 * change keeps it true for the fragment's life.
	 */
	private boolean hasChanges;

    /**
     * showNotificationWizard removes any fragment already under this tag before showing a new
     * wizard, so at most one wizard is attached.
     */
    public static final String WIZARD_FRAGMENT_TAG = "NOTIFICATION_WIZARD";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu( true );

		hasChanges = false;

		// The adapter starts without a cursor. onLoadFinished supplies one once the loader has
		// queried.
		adapter = new ErinnerungAdapter(getActivity(), null);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_einstellungen_erinnerungen, null);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getActivity(), view, display.getHeight());

		// Loader id 0 with this fragment as callbacks. The query is built in onCreateLoader, and
		// its result arrives in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);

		checkSubscription(view);

		return view;
	}

	private void checkSubscription(View view) {
		boolean isPremium = SubscriptionHandler.hasValidSubscription(getActivity());
		// Users without a valid subscription get the subscription dialog each time the view is
		// created. The list still loads behind it.
		if(! isPremium){
			Util.showDialogFragment(getFragmentManager(), new SubscriptionDialogFragment(),
					"subscription_dialog_fragment");
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.einstellungen_erinnerungen);

		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// A null cursor means a new reminder, so the wizard receives no argument bundle.
			showNotificationWizard(null);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.hinzufuegen, menu);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		if (listView != null) {
			// The add action is shown only while the list is enabled. Before onActivityCreated,
			// listView is null and visibility is left unchanged.
			menu.findItem(R.id.action_add).setVisible(listView.isEnabled());
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Caches the list for onPrepareOptionsMenu and onListItemClick.
		listView = getListView();
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(EinstellungenErinnerungenFragment.this);

	}


	/**
	 * Reads the cursor's current row, so the caller must already have moved it to the chosen item.
	 */
	private void showNotificationWizard(Cursor cursor) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(WIZARD_FRAGMENT_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);


		Bundle data = null;

		if (cursor != null) {
			data = new Bundle();

			// Columns are looked up by name, and each bundle key equals its column name, so the
			// wizard reads the same keys as the table.
			int idxID = cursor.getColumnIndex("_id");
			int idxType = cursor.getColumnIndex("type");
			int idxText = cursor.getColumnIndex("notification_text");
			int idxTime = cursor.getColumnIndex("time");
			int idxTimezone = cursor.getColumnIndex("timezone");
			int idxInterval = cursor.getColumnIndex("interval");
			int idxWeekday = cursor.getColumnIndex("weekday");
			int idxDayMonth = cursor.getColumnIndex("day_of_month");

			data.putInt("_id", cursor.getInt(idxID));
			data.putInt("type", cursor.getInt(idxType));
			data.putString("notification_text",
					cursor.getString(idxText));
			data.putLong("time", cursor.getLong(idxTime));
			data.putString("timezone",
					cursor.getString(idxTimezone));
			data.putInt("interval", cursor.getInt(idxInterval));
			data.putInt("weekday", cursor.getInt(idxWeekday));
			data.putInt("day_of_month", cursor.getInt(idxDayMonth));
		}

		NotificationWizardFragment.newInstance(data).show(ft, WIZARD_FRAGMENT_TAG);

		// Set as soon as the wizard is shown, whether or not it later saves anything.
		hasChanges = true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// For a CursorAdapter, the item at a position is the shared cursor moved to that row.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		showNotificationWizard(cursor);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		// A CursorAdapter reports the _id column as the item id, so this is the row's database id.
		currentItemId = id;
		AlertDialogFactory alertDialogFactory = AlertDialogFactory.getInstance();
		// This fragment is passed as both button listeners. onClick acts only on the positive
		// button.
		alertDialogFactory.showYesNoQuestion(
				getActivity().getString(R.string.delete_notification_dialog_title),
				getActivity(),
				this, this);
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			deleteNotification();
		}
	}

	public void deleteNotification(){
		ContentValues values = new ContentValues();

		// The row is updated with the values this helper fills in, not removed, and the update
		// matches it by _id.
		AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(values, true);

		// Mark as deleted in DB
		getActivity().getContentResolver().update(
				Notification.CONTENT_URI,
				values,
				"_id = " + currentItemId,
				null);

		hasChanges = true;

		// cancel the scheduled alarm of this notification
		Intent intentToStop = new Intent(getActivity().getApplicationContext(), NotificationService.class);

		// AlarmManager.cancel finds an alarm only if the PendingIntent's request code and intent
		// match the ones it was set with. The code is derived from the repeating type and the row
		// id, narrowed from Long to int.
		int notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, (int) (long) currentItemId);
		PendingIntent pendingIntentToStop = PendingIntent.getBroadcast(getActivity().getApplicationContext(),
				notificationID,
				intentToStop,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Cancels the scheduled alarm first, then cancels the PendingIntent itself so it can no
		// longer be sent.
		alarmManager.cancel(pendingIntentToStop);
		pendingIntentToStop.cancel();
	}

	@Override
	public boolean onBackPressed() {
		if (hasChanges) {
			// Syncs notifications only if the wizard was opened or a row deleted. The method
			// returns false in every case.
			SyncService.startExplicit(getActivity(), SyncService.SyncType.NOTIFICATIONS);
		}
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Most recently modified first
		String sortOrder = String.format("%s COLLATE LOCALIZED DESC", "client_modified_utc_millis");

		return new CursorLoader(getActivity(),
				Notification.CONTENT_URI,
				null,
				String.format("%s IS NULL", "client_deleted_utc_millis"),
				null,
				sortOrder);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns the cursors it delivers.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * ListViewAdapter
	 */
	private class ErinnerungAdapter extends CursorAdapter {
		private final LayoutInflater layoutInflater;

		public ErinnerungAdapter(Context context, Cursor c) {
			// autoRequery is off because new data arrives through the loader.
			super(context, c, false);
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			private ImageView viewImage;
			private TextView viewErinnerung;
			private TextView viewNext;
			private TextView viewInterval;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View convertView = layoutInflater.inflate(R.layout.fragment_einstellungen_erinnerung_listitem, parent,
					false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.viewImage = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.viewErinnerung = (TextView) convertView.findViewById(R.id.txt_erinnerung);
			viewHolder.viewNext = (TextView) convertView.findViewById(R.id.txt_next);
			viewHolder.viewInterval = (TextView) convertView.findViewById(R.id.txt_interval);

			// The holder rides in the view's tag, so bindView can reuse the child views without
			// calling findViewById again.
			convertView.setTag(viewHolder);

			return convertView;
		}

		@Override
		public void bindView(View v, Context context, Cursor currentItem) {

			ViewHolder viewHolder = (ViewHolder) v.getTag();

			int idxText = currentItem.getColumnIndex("notification_text");

			final int type = currentItem.getInt(currentItem.getColumnIndex("type"));
			final int interval = currentItem.getInt(currentItem.getColumnIndex("interval"));
			final Long timeValue  = currentItem.getLong(currentItem.getColumnIndex("time"));
			final int weekDay  = currentItem.getInt(currentItem.getColumnIndex("weekday"));
			final int dayOfMonth  = currentItem.getInt(currentItem.getColumnIndex("day_of_month"));

			// The icon comes from the reminder type.
			viewHolder.viewImage.setImageResource(Notification.Type.getImage(type));
			viewHolder.viewErinnerung.setText(currentItem.getString(idxText));
			// The interval label and the next notification time are built from the interval, time,
			// weekday and day of month columns.
			viewHolder.viewInterval.setText(getResources().getString(R.string.notification_text_interval) +
					Notification.Interval.getName(interval, context));
			viewHolder.viewNext.setText(getResources().getString(R.string.notification_text_next_notification) +
					Notification.getNextNotificationTime(interval, timeValue, weekDay, dayOfMonth, context));
		}
	}
}
