/*
 * Lists the insulins of one type from the Insulin content provider and lets the user pick, add or
 * delete one; subclasses supply the type, the selection column and the header text. A CursorLoader
 * keeps the list filled, and each provider change made here reaches the screen through it. Tapping
 * a row moves the selection flag from whichever row held it to the tapped row and leaves the
 * screen. An add area slides in over the disabled list; saving inserts a user-defined row whose id
 * is kept until the next load, so the list can scroll to it. Long-pressing a user-defined row
 * offers to delete it, and an insert or delete starts an insulin sync on back press.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.adapter.InsulinAdapter;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.TypefacedEditText;

public abstract class AbstractEinstellungenInsulinFragment extends EinstellungenSubListFragment
        implements IBackPressed,
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        TypefacedEditText.IBackPressed, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    private ViewGroup areaAddInsulin;
    private TypefacedEditText editTextInsulin;
    private ListView listView;
    private InsulinAdapter adapter;
    /**
     * Set only by a successful insert or a confirmed delete; onBackPressed reads it to decide
     * whether a sync is needed.
     */
    private boolean hasChanges;
    /**
     * Lets onEditTextBackPressed close the add area instead of passing the back key on.
     */
    private boolean isAreaAddInsulinShown;
    /**
     * Id of the row just inserted, kept until the next onLoadFinished; null means no scroll is
     * pending.
     */
    private Long insertedItemId;
    /**
     * Id of the last long-pressed row; the dialog callback gets no row id, so the delete reads it
     * from here.
     */
    private long mCurrentItemId;

    /**
     * When false, choosing an item skips the sync; it starts as true.
     */
    private boolean syncOnExit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        this.hasChanges = false;

        //Cursor initial null and get it afterwards by CursorLoader
        this.adapter = new InsulinAdapter(this.getContext(), null);

        this.setListAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_insulin_list, null);

        this.areaAddInsulin = (ViewGroup) view.findViewById(R.id.area_add_insulin);
        this.editTextInsulin = (TypefacedEditText) areaAddInsulin.findViewById(R.id.edit_text_insulin);

        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        this.editTextInsulin.setOnBackPressedListener(this);
        this.editTextInsulin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action saves; for other actions the method returns false and
                // leaves the event unhandled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createInsulin();
                    handled = true;
                }

                return handled;
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

        //init loader
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Kept in a field for onPrepareOptionsMenu, which skips its check while this is still
        // null.
        this.listView = this.getListView();
        super.onActivityCreated(savedInstanceState);
        this.getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(this.getHeaderTextResourceId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hinzufuegen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().onBackPressed();
                handled = true;
                break;
            case R.id.action_add:
                this.showAreaAddInsulin();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The list is disabled while the add area is open, so the add action is hidden for as long
        // as the area is shown.
        if (this.listView != null)
            menu.findItem(R.id.action_add).setVisible(this.listView.isEnabled());
        super.onPrepareOptionsMenu(menu);
    }

    protected abstract int getHeaderTextResourceId();

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        //reset previous selected
        ContentValues cv = new ContentValues();
        // First clear the flag on every row that holds it, then set it on the tapped row. The
        // clearing update has no insulin_typ filter, so it covers rows of all types. In the
        // reverse order the clear would also wipe the new selection.
        cv.put(this.getIsSelectedField(), 0);
        AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);
        this.getContext().getContentResolver().
                update(Insulin.CONTENT_URI,
                        cv,
                        String.format("%s=?", this.getIsSelectedField()),
                        new String[]{DatabaseHelper.DB_TRUE_STRING});

        //set new selected
        cv = new ContentValues();
        cv.put(this.getIsSelectedField(), 1);
        // Both updates go through setDirtyPropertiesOnUpdateLocal before they are written, so they
        // carry the same sync bookkeeping.
        AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);
        this.getContext().getContentResolver().
                update(Insulin.CONTENT_URI,
                        cv,
                        String.format("%s=?", "_id"),
                        new String[]{Long.toString(id)});

        // Unlike onBackPressed, this ignores hasChanges; a selection always syncs unless
        // syncOnExit was turned off.
        if (this.syncOnExit) {
            SyncService.startExplicit(getContext(), SyncService.SyncType.INSULINE);
        }

        // Leaves the screen right after the choice, so choosing needs no separate confirm step.
        this.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onEditTextBackPressed(TypefacedEditText editText) {
        boolean handled = false;

        // Returns true only when the area was open; otherwise the edit text gets false and handles
        // the back key itself.
        if (this.isAreaAddInsulinShown) {
            this.hideAreaAddInsulin();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.hideAreaAddInsulin();
                break;
            case R.id.btn_save:
                this.createInsulin();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // For a cursor-backed list the item is the adapter's cursor, moved to this row, so the
        // flag reads below apply to the pressed row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        this.mCurrentItemId = id;

        // A row counts as selected if any of the four role flags is set, whichever role this
        // fragment edits. That choice only changes the dialog title.
        boolean isUserDefined = DatabaseHelper.isTrue(cursor, "is_user_defined");
        boolean is_selected = DatabaseHelper.isTrue(cursor, "is_selected_basal_insulin") ||
                DatabaseHelper.isTrue(cursor, "is_selected_bolus_insulin") ||
                DatabaseHelper.isTrue(cursor, "is_selected_korrektur_insulin") ||
                DatabaseHelper.isTrue(cursor, "is_selected_pumpen_insulin");

        // Built-in rows get no dialog, but the method still returns true, so the long press is
        // consumed for them too.
        if (isUserDefined) {
            AlertDialogFactory aDF = AlertDialogFactory.getInstance();
            if (!is_selected) {
                aDF.showYesNoQuestion(this.getContext().getString(R.string.delete_insulin_dialog_title), this.getContext(), this, this);
            } else {
                aDF.showYesNoQuestion(this.getContext().getString(R.string.delete_insulin_dialog_title_selected), this.getContext(), this, this);
            }
        }

        return true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            // The row is updated, not removed. All four selection flags are cleared so the deleted
            // insulin stays selected for no role. The loader shows only rows whose
            // client_deleted_utc_millis is null.
            ContentValues cV = new ContentValues();

            AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(cV, true);
            cV.put("is_selected_basal_insulin", 0);
            cV.put("is_selected_bolus_insulin", 0);
            cV.put("is_selected_korrektur_insulin", 0);
            cV.put("is_selected_pumpen_insulin", 0);

            this.getContext().getContentResolver()
                    .update(Insulin.CONTENT_URI,
                            cV,
                            String.format("%s=?", "_id"),
                            new String[]{Long.toString(this.mCurrentItemId)}
                    );

            this.hasChanges = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false in every case; the sync runs only after an insert or delete on this
        // screen.
        if (this.hasChanges) {
            SyncService.startExplicit(this.getContext(), SyncService.SyncType.INSULINE);
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads rows of this fragment's insulin_typ that are not marked deleted, sorted by name
        // with SQLite's locale-aware LOCALIZED collation. The loader id is not used.
        return new CursorLoader(this.getActivity(), Insulin.CONTENT_URI, null,
                String.format("%s=? AND %s IS NULL", "insulin_typ", "client_deleted_utc_millis"),
                new String[]{Integer.toString(this.getInsulinTyp())},
                String.format("%s COLLATE LOCALIZED ASC", "name"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.adapter.swapCursor(data);
        // The scroll runs after the swap, so the adapter already counts the newly loaded row when
        // it is searched.
        this.scrollToInsertedItem();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        this.adapter.swapCursor(null);
    }

    protected abstract String getIsSelectedField();

    protected abstract int getInsulinTyp();

    /**
     * Returns the hosting activity, so it is null while the fragment is detached.
     */
    public Context getContext() {
        return this.getActivity();
    }

    protected void showAreaAddInsulin() {
        this.isAreaAddInsulinShown = true;
        // Clears the text left from an earlier entry.
        this.editTextInsulin.setText(null);

        // Slides the area on its Y axis from one full height above its place (-1.0) down to its
        // place (0.0).
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus and keyboard wait for the slide to end, so the keyboard opens once the
                // field is in place.
                editTextInsulin.requestFocus();
                Util.getInstance().showKeyboard(getContext(), editTextInsulin);
            }
        });

        areaAddInsulin.setAnimation(anim);

        // Disabling the list blocks taps and long presses while adding. Invalidating the menu
        // reruns onPrepareOptionsMenu, which then hides the add action.
        this.getListView().setEnabled(false);
        this.getActivity().supportInvalidateOptionsMenu();
        this.areaAddInsulin.setVisibility(View.VISIBLE);
    }

    protected void hideAreaAddInsulin() {
        this.isAreaAddInsulinShown = false;

        // The reverse of the show slide: from its place (0.0) up by its own height (-1.0).
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);

        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Util.getInstance().hideKeyboard(getContext(), editTextInsulin.getWindowToken());
            }
        });

        areaAddInsulin.setAnimation(anim);

        // Re-enables the list and brings the add action back through the menu refresh.
        this.getListView().setEnabled(true);
        this.getActivity().supportInvalidateOptionsMenu();
        this.areaAddInsulin.setVisibility(View.GONE);
    }

    protected void createInsulin() {
        // When Util.isEmpty reports the field empty, nothing is inserted and the area stays open
        // without a message.
        if (!Util.isEmpty(this.editTextInsulin)) {
            ContentValues cv = new ContentValues();

            // The new row gets this fragment's type and is selected for no role. Its name is
            // trimmed, so " Foo " is stored as "Foo".
            cv.put("insulin_typ", this.getInsulinTyp());
            cv.put("is_selected_basal_insulin", false);
            cv.put("is_selected_bolus_insulin", false);
            cv.put("is_selected_korrektur_insulin", false);
            cv.put("is_selected_pumpen_insulin", false);
            cv.put("name", this.editTextInsulin.getText().toString().trim());
            AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);

            Uri resUri = this.getContext().getContentResolver().insert(Insulin.CONTENT_URI, cv);

            // A null Uri means the insert failed: an error is shown and the area stays open with
            // its text.
            if (resUri == null) {
                AlertDialogFactory.getInstance().showError(this.getString(R.string.insulin_anlegen_fehler), getContext());
            } else {
                // The last path segment of the returned Uri is the new row id; a Uri ending in /42
                // gives 42. The provider change reloads the list, and onLoadFinished then scrolls
                // to this id.
                this.insertedItemId = Long.valueOf(resUri.getLastPathSegment());
                this.hasChanges = true;
                this.hideAreaAddInsulin();
            }
        }
    }

    /**
     * Scans positions from 0 until the id is found or the rows run out, then clears the id either
     * way, so later reloads do not scroll again.
     */
    private void scrollToInsertedItem() {
        if (this.insertedItemId != null) {
            boolean found = false;
            int currentPosition = 0;

            while (!found && currentPosition < this.adapter.getCount()) {
                // insertedItemId is a Long and getItemId returns a long, so the Long is unboxed
                // and the values are compared, not references.
                if (this.insertedItemId == this.adapter.getItemId(currentPosition)) {
                    found = true;
                    this.getListView().setSelection(currentPosition);
                }

                currentPosition++;
            }

            this.insertedItemId = null;
        }
    }

    public void setSyncOnExit(boolean syncOnExit) {
        this.syncOnExit = syncOnExit;
    }
}
