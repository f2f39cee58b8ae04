/*
 * Shows the sport types stored through the Sportart content provider as a checkable list and lets
 * the user change them. A CursorLoader queries the rows that have no client deletion time, sorted
 * by name, and SportartAdapter draws a check mark from each row's is_selected flag. A tap toggles
 * one row, the menu can select or deselect all rows, a slide-in input area inserts a new row, and
 * a long press can delete a user-defined row. Each write goes straight to the content resolver
 * with the matching dirty-sync properties and sets hasChanges, and onBackPressed uses that flag to
 * decide whether to start a sport sync. When the loader delivers a new cursor, the list scrolls to
 * a row that was just inserted.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.TypefacedEditText;

public class EinstellungenSportartenFragment extends EinstellungenSubListFragment implements IBackPressed, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, TypefacedEditText.IBackPressed, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    /**
     * Set by every successful local write, and read only in onBackPressed to decide whether a sync
     * is needed.
     */
    private boolean hasChanges;
    /**
     * Id of the row createSportart just inserted; scrollToInsertedItem uses it on the next load
     * and then sets it back to null.
     */
    private Long insertedItemId;
    private SportartAdapter adapter;
    /**
     * Decides which action the select menu item performs; only selectAll and deselectAll change
     * it, and single taps in onListItemClick leave it as it is.
     */
    private boolean allSelected;

    private ViewGroup areaAddSportart;
    /**
     * Tells onEditTextBackPressed whether the back key should close the input area.
     */
    private boolean isAreaAddSportartShown;
    private TypefacedEditText editTextSportart;
    private ListView listView;
    /**
     * Row id remembered from the long press so the dialog callback knows which row to delete.
     */
    private long mCurrentItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        hasChanges = false;
        this.allSelected = false;

        // Starts with no cursor; rows arrive later through onLoadFinished.
        this.adapter = new SportartAdapter(this.getContext(), null);
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_sportarten, null);

        areaAddSportart = (ViewGroup) view.findViewById(R.id.area_add_sportart);
        editTextSportart = (TypefacedEditText)areaAddSportart.findViewById(R.id.edit_text_sportart);

        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        editTextSportart.setOnBackPressedListener(this);
        // The keyboard's Done action saves the same way as the save button.
        editTextSportart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createSportart();
                    handled = true;
                }
                return handled;
            }
        });

        final Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(this.getContext(), view, display.getHeight());

        // Loader id 0, with this fragment as the callback for create, finish and reset.
        getLoaderManager().initLoader(0,null, this);
        isAreaAddSportartShown = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.einstellungen_sportarten);
        GoogleAnalyticsHelper.trackScreen(this.getActivity().getApplicationContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sport, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the two menu items handled here; any other id is passed to super.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_add:
                this.showAreaAddSportart();
                break;
            case R.id.action_select:
                if(!allSelected)
                    selectAll();
                else
                    deselectAll();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // listView is null until onActivityCreated; while the input area is open the list is
        // disabled, which hides both the add and select items.
        if (this.listView != null)
        {
            menu.findItem(R.id.action_add).setVisible(this.listView.isEnabled());
            menu.findItem(R.id.action_select).setVisible(this.listView.isEnabled());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        // The item at the position is the adapter's cursor, already moved to that row.
        final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        final boolean isSelected = DatabaseHelper.isTrue(cursor, "is_selected");

        final ContentValues cv = new ContentValues();
        // Writes the opposite of the current flag, so a row with is_selected 1 gets 0.
        cv.put("is_selected", DatabaseHelper.booleanToInteger(!isSelected));
        // Marks the values as a local update so a later sync picks the row up.
        AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);

        getContext().getContentResolver().update(Sportart.CONTENT_URI, cv,
                String.format("%s=?", BaseColumns._ID), new String[] { Long.toString(id) });
        // Set even if the update matched no row.
        hasChanges = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Kept in a field so onPrepareOptionsMenu can check whether the list is enabled.
        this.listView = this.getListView();
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public Context getContext(){
        return this.getActivity();
    }

    private void showAreaAddSportart()
    {
        // Set before the animation starts so a back press during the slide already closes the
        // area.
        isAreaAddSportartShown = true;
        editTextSportart.setText(null);
        // Slides the area in from one full own height above its place.
        final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(this.getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus and keyboard wait until the slide has finished.
                editTextSportart.requestFocus();
                Util.getInstance().showKeyboard(getContext(), editTextSportart);
            }
        });
        areaAddSportart.setAnimation(anim);

        // Disabling the list stops taps from toggling rows while the user types; invalidating the
        // menu re-runs onPrepareOptionsMenu, which then hides add and select.
        this.getListView().setEnabled(false);
        this.getActivity().supportInvalidateOptionsMenu();
        areaAddSportart.setVisibility(View.VISIBLE);
    }

    private void hideAreaAddSportart()
    {
        isAreaAddSportartShown = false;
        // Slides the area from its place up by its own full height.
        final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        anim.setDuration(this.getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                Util.getInstance().hideKeyboard(getContext(), editTextSportart.getWindowToken());
            }
        });
        areaAddSportart.setAnimation(anim);

        this.getListView().setEnabled(true);
        this.getActivity().supportInvalidateOptionsMenu();
        areaAddSportart.setVisibility(View.GONE);
    }

    private void createSportart()
    {
        // If the field is empty nothing is written and the area stays open.
        if(!Util.isEmpty(editTextSportart)) {
            final ContentValues cv = new ContentValues();
            // A new sport starts selected, and its name is stored without leading or trailing
            // spaces.
            cv.put("is_selected", 1);
            cv.put("name", editTextSportart.getText().toString().trim());
            // Uses the create variant of the dirty properties, not the update variant.
            AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);

            final Uri resUri = getContext().getContentResolver().insert(Sportart.CONTENT_URI, cv);
            // A null URI means the insert failed; an error dialog is shown and the area stays open
            // so the user can try again.
            if (resUri == null) {
                AlertDialogFactory.getInstance().showError(getString(R.string.sportart_anlegen_fehler), getContext());
            } else {
                // The new id is the last path segment, so a URI ending in /42 gives 42; a segment
                // that is not numeric throws NumberFormatException.
                insertedItemId = Long.valueOf(resUri.getLastPathSegment());
                hasChanges = true;
                hideAreaAddSportart();
            }
        }
    }

    private void scrollToInsertedItem()
    {
        if (insertedItemId != null)
        {
            boolean found = false;
            // Linear scan that stops at the first adapter position with the same id.
            for (int currentPosition = 0; !found && currentPosition < adapter.getCount(); currentPosition++) {
                // The Long field is unboxed here, so ids are compared by value.
                if (insertedItemId == adapter.getItemId(currentPosition))
                {
                    found = true;
                    getListView().setSelection(currentPosition);
                }
            }
            // Cleared whether or not the row was found, so later reloads do not scroll again.
            insertedItemId = null;
        }
    }

    private void selectAll()
    {
        final ContentValues cv = new ContentValues();
        cv.put("is_selected", 1);
        AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);

        // Only rows that are currently unselected are updated, so cntUpdated counts real changes
        // and hasChanges is set only when at least one row changed.
        final int cntUpdated = this.getContext().getContentResolver().update(Sportart.CONTENT_URI, cv,
                String.format("%s=?", "is_selected"), new String[] { DatabaseHelper.DB_FALSE_STRING });
        if (cntUpdated > 0)
            this.hasChanges = true;
        // The flag flips even when no row changed.
        allSelected = true;
    }

    private void deselectAll()
    {
        final ContentValues cv = new ContentValues();
        cv.put("is_selected", 0);
        AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);

        // Same pattern as selectAll, matching only rows that are currently selected.
        final int cntUpdated = this.getContext().getContentResolver().update(Sportart.CONTENT_URI, cv,
                String.format("%s=?", "is_selected"), new String[] { DatabaseHelper.DB_TRUE_STRING });
        if (cntUpdated > 0)
            this.hasChanges = true;

        allSelected = false;
    }

    /* IBackPressed Interface */

    @Override
    public boolean onEditTextBackPressed(TypefacedEditText editText)
    {
        // Consumes the back press only to close the open input area; otherwise the edit text
        // handles it as usual.
        boolean handled = false;
        if (isAreaAddSportartShown)
        {
            hideAreaAddSportart();
            handled = true;
        }
        return handled;

    }

    @Override
    public boolean onBackPressed() {
        // Starts a sport sync only if a write happened; returning false reports the press as not
        // consumed.
        if (this.hasChanges)
        {
            SyncService.startExplicit(this.getContext(), SyncService.SyncType.SPORTARTEN);
        }
        return false;
    }

    /* OnClickListener Interface */
    @Override
    public void onClick(View v)
    {
        // Handles the two buttons of the input area.
        switch (v.getId())
        {
            case R.id.btn_cancel:
                hideAreaAddSportart();
                break;
            case R.id.btn_save:
                createSportart();
                break;
        }
    }

    /* OnItemLongClickListener Interface */
    @Override
    public  boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        this.mCurrentItemId=id;
        // Only user-defined rows get the delete dialog; the method returns true for every row, so
        // the long press is always consumed.
        final boolean isUserDefined = DatabaseHelper.isTrue(cursor, "is_user_defined");

        if (isUserDefined)
        {
            final AlertDialogFactory aDF = AlertDialogFactory.getInstance();
            aDF.showYesNoQuestion(getContext().getString(R.string.delete_sport_dialog_title), getContext(), this, this);
        }
        return true;
    }

    /* From OnClickListener Interface */
    @Override
    public void onClick(DialogInterface dialog, int buttonValue) {
        // Only the positive button acts; any other button leaves the row unchanged.
        if (buttonValue == DialogInterface.BUTTON_POSITIVE)
        {
            ContentValues cV = new ContentValues();
            cV.put("is_selected", 0);

            // Deleting is done as an update, not a provider delete: the row is unselected and
            // given the delete-local dirty properties.
            AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(cV,true);
            getContext().getContentResolver().update(Sportart.CONTENT_URI, cV,
                    String.format("%s=?", BaseColumns._ID), new String[] { Long.toString(mCurrentItemId) });
            this.hasChanges = true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // COLLATE LOCALIZED is Android SQLite's locale-aware collation, so names sort in the
        // user's language order.
        final String sortOrder = String.format("%s COLLATE LOCALIZED ASC", "name");
        return new CursorLoader(getActivity(), Sportart.CONTENT_URI, null,
                "client_deleted_utc_millis is NULL",null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, which the loader manages; scrolling runs after
        // the new rows are in the adapter.
        adapter.swapCursor(cursor);
        scrollToInsertedItem();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets go of the cursor so the adapter no longer uses it after the loader resets.
        adapter.swapCursor(null);
    }

    /**
     * CursorAdapter whose newView inflates a row and caches its views in a ViewHolder, and whose
     * bindView fills those views from the current cursor row.
     */
    private class SportartAdapter extends CursorAdapter {

        private final LayoutInflater layoutInflater;

        public SportartAdapter(Context context, Cursor cursor) {
            // Passing false turns off automatic requery; the loader provides new cursors instead.
            super(context, cursor, false);
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View convertView = layoutInflater.inflate(R.layout.fragment_einstellungen_sportarten_listitem, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.viewSportart = (TextView) convertView.findViewById(R.id.txt_sportart);
            viewHolder.imgCheck = (ImageView) convertView.findViewById(R.id.img_check);
            // The holder is stored in the tag so bindView does not have to call findViewById
            // again.
            convertView.setTag(viewHolder);

            return convertView;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor currentItem) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            int idxName = currentItem.getColumnIndex("name");
            viewHolder.viewSportart.setText(currentItem.getString(idxName));
            // INVISIBLE keeps space reserved for the image on unselected rows, whereas GONE would
            // remove it.
            viewHolder.imgCheck.setVisibility(DatabaseHelper.isTrue(currentItem,"is_selected") ? View.VISIBLE : View.INVISIBLE);
        }

        private class ViewHolder
        {
            private TextView viewSportart;
            private ImageView imgCheck;
        }
    }

}
