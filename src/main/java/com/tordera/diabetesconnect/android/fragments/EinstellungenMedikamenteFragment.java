/*
 * Runs the medication settings screen: a list of medications loaded from a content provider, plus
 * three sliding panels for choosing how to add one, creating a custom one, and editing or removing
 * an existing one. A CursorLoader queries the medication view and feeds MedikamentAdapter, while
 * writes go to the medication table through the ContentResolver and are followed by a change
 * notification on the view URI so the loader reloads the list. The mode field records which panel
 * is open and drives back-key handling. While a panel is shown the list is disabled, which also
 * hides the add action. hasChanges records any local write so that leaving the list starts a
 * medication sync.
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
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.ViewMedikamentPlusEinnahmen;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.TypefacedEditText;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The fragment is its own listener for loader, button, dialog and edit-text back events, so each
 * click handler dispatches on the view id or on the dialog button.
 */
public class EinstellungenMedikamenteFragment extends EinstellungenSubListFragment implements IBackPressed, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TypefacedEditText.IBackPressed, DialogInterface.OnClickListener
{
    private ViewGroup areaAuswahl;
    private ViewGroup areaCreateCustomMedikament;
    private ViewGroup mAreaEditMedication;
    private MedikamentAdapter adapter;
    /**
     * Set after a successful insert, after an update that changed something, and after a soft
     * removal; read only when back is pressed in LIST mode, to decide whether to start a sync.
     */
    private boolean hasChanges;
    private ListView listView;
    /**
     * Which panel is open; the back handlers switch on it, and the hide animations reset it to
     * LIST when they end.
     */
    private Mode mode;
    private TypefacedEditText editTextMedikament;
    /**
     * Row id parsed from the URI of the last insert; scrollToInsertedItem consumes and clears it
     * after the next load.
     */
    private Long insertedItemId;
    /**
     * _id of the row opened in the edit panel; editMedication and deleteMedication use it both to
     * re-query the row and to target their update.
     */
    private Long mMedicationItemId;

    private TypefacedEditText mAreaEditMedicationNameEditText;
    private RadioGroup mAreaEditMedicationTypeRadioGroup;
    private CheckBox mAreaEditMedicationActivCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        hasChanges = false;

        mode = Mode.LIST;

        // Starts with no cursor; onLoadFinished swaps in the loader's result once the query
        // completes.
        adapter = new MedikamentAdapter(getContext(), null);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_einstellungen_medikamente, null);

        areaAuswahl = (ViewGroup) view.findViewById(R.id.area_auswahl);
        // Both choice buttons, and every save, cancel and delete button below, report to
        // onClick(View), which tells them apart by id.
        areaAuswahl.findViewById(R.id.btn_select_default_medikament).setOnClickListener(this);
        areaAuswahl.findViewById(R.id.btn_create_custom_medikament).setOnClickListener(this);

        mAreaEditMedication = (ViewGroup) view.findViewById(R.id.area_edit_medication);
        mAreaEditMedicationNameEditText = (TypefacedEditText) mAreaEditMedication.findViewById(R.id.edit_medication_name);
        mAreaEditMedicationTypeRadioGroup = (RadioGroup) mAreaEditMedication.findViewById(R.id.edit_medication_type);
        mAreaEditMedicationActivCheckbox = (CheckBox) mAreaEditMedication.findViewById(R.id.edit_medication_activ_checkbox);

        mAreaEditMedication.findViewById(R.id.edit_medication_btn_cancel).setOnClickListener(this);
        mAreaEditMedication.findViewById(R.id.edit_medication_btn_save).setOnClickListener(this);
        mAreaEditMedication.findViewById(R.id.edit_medication_btn_delete).setOnClickListener(this);

        areaCreateCustomMedikament = (ViewGroup) view.findViewById(R.id.area_create_custom_medikament);
        editTextMedikament = (TypefacedEditText) areaCreateCustomMedikament.findViewById(R.id.edit_text_medikament);
        editTextMedikament.setOnBackPressedListener(this);
        // The keyboard's Done action saves the custom medication just like the save button.
        editTextMedikament.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    createMedikament();
                    handled = true;
                }
                return handled;
            }
        });

        areaCreateCustomMedikament.findViewById(R.id.btn_save).setOnClickListener(this);
        areaCreateCustomMedikament.findViewById(R.id.btn_cancel).setOnClickListener(this);

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

        // Loader id 0 with this fragment as the callback; onCreateLoader builds the query, and
        // onLoadFinished receives the cursor.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Cached so onPrepareOptionsMenu can read the list's enabled state; until this runs the
        // field is null and the menu stays as inflated.
        listView = getListView();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(R.string.einstellungen_medikamente);
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        final int menuRes = R.menu.hinzufuegen;
        inflater.inflate(menuRes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;

        switch (item.getItemId())
        {
            case R.id.action_add:
                // The add action only opens the selection panel; nothing is written until a choice
                // is made there.
                showAreaSelection();
                mode = Mode.SELECTION;
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (listView != null)
        {
            // Ermöglicht eine dynamische Darstellung, ob die Action enabled
            // ist oder nicht
            final int resAddItem = R.id.action_add;
            final MenuItem itemAdd = menu.findItem(resAddItem);
            // disableListArea and enableListArea invalidate the menu, so the add action disappears
            // while any panel is open and comes back once the list is enabled again.
            itemAdd.setVisible(listView.isEnabled());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter's cursor, moved to the clicked row; the edit form copies its values before
        // the panel slides in.
        final Cursor c = (Cursor) l.getItemAtPosition(position);
        setEditMedicationValues(c);
        showAreaEditMedication();
    }

    /**
     * Returns the hosting activity, which every ContentResolver, dialog and keyboard call in this
     * fragment uses as its context.
     */
    public Context getContext()
    {
        return getActivity();
    }

    private void createMedikament()
    {
        // Blank input does nothing: there is no insert and no dialog, and the create panel stays
        // open.
        if (!Util.isEmpty(editTextMedikament))
        {
            final ContentValues contentValues = new ContentValues();
            // New custom entries start active and selected, so they satisfy the loader's
            // is_selected condition and appear in the list after the reload.
            contentValues.put("is_active", 1);
            contentValues.put("is_selected", 1);
            contentValues.put("name", editTextMedikament.getText().toString().trim());
            contentValues.put("typ", getSelectedMedikamentTyp());

            AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(contentValues);

            final Uri resUri = getContext().getContentResolver().insert(Medikament.CONTENT_URI, contentValues);

            // A null URI means the provider did not insert the row; an error dialog is shown and
            // the panel stays open with the typed name.
            if (resUri == null)
            {
                final AlertDialogFactory dialogFactory = AlertDialogFactory.getInstance();
                final int errorMsgResId = R.string.medikament_anlegen_fehler;
                final String errorMsg = this.getString(errorMsgResId);
                dialogFactory.showError(errorMsg, getContext());
            }
            else
            {
                // The new row id is the last path segment of the returned URI; it is kept so the
                // list can scroll to the row once the reload arrives.
                insertedItemId = Long.valueOf(resUri.getLastPathSegment());
                hasChanges = true;

                hideAreaCreateCustomMedikament();
                // Notifying the view URI makes the CursorLoader reload, and the reload then calls
                // scrollToInsertedItem.
                getContext().getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
            }
        }
    }

    private int getSelectedMedikamentTyp()
    {
        // Tests the tablet, liquid and injection buttons in that order and falls back to
        // Inhalation, so with no button checked the type is Inhalation.
        return ((RadioButton) getView().findViewById(R.id.btn_tablette)).isChecked() ? Medikament.MedikamentTyp.Tablette : (((RadioButton) getView().findViewById(R.id.btn_saft))
                .isChecked() ? Medikament.MedikamentTyp.Saft : (((RadioButton) getView().findViewById(R.id.btn_injektion)).isChecked() ? Medikament.MedikamentTyp.Injektion : Medikament.MedikamentTyp.Inhalation));
    }

    private int getSelectedMedicationTyp(ViewGroup viewGroup)
    {
        return ((RadioButton) viewGroup.findViewById(R.id.edit_medication_btn_pill)).isChecked() ? Medikament.MedikamentTyp.Tablette : (((RadioButton) viewGroup.findViewById(R.id.edit_medication_btn_liquid))
                .isChecked() ? Medikament.MedikamentTyp.Saft : (((RadioButton) viewGroup.findViewById(R.id.edit_medication_btn_injection)).isChecked() ? Medikament.MedikamentTyp.Injektion :
                Medikament.MedikamentTyp.Inhalation));
    }

    private void scrollToInsertedItem()
    {
        if (insertedItemId != null)
        {
            boolean hasScrolled = false;
            int currentPosition = 0;
            // Linear search over the adapter's rows for the inserted id; the search stops at the
            // first match.
            while (!hasScrolled && currentPosition < adapter.getCount())
            {
                // The Long field is unboxed for this comparison, so the numeric values are
                // compared rather than object references.
                if (insertedItemId == adapter.getItemId(currentPosition))
                {
                    hasScrolled = true;
                    getListView().setSelection(currentPosition);
                }
                currentPosition++;
            }

            // Cleared whether or not a row matched, so a later reload does not scroll again.
            insertedItemId = null;
        }
    }

    private void showDeleteMedicationDialog()
    {
        AlertDialogFactory adf = AlertDialogFactory.getInstance();
        // The fragment is passed as the dialog listener, so the answer arrives in
        // onClick(DialogInterface, int).
        adf.showYesNoQuestion(getContext().getString(R.string.delete_dialog_medication_message), getContext(), this, this);
    }

    private void setEditMedicationValues(Cursor c)
    {

        // Columns are looked up by name, so this works on the row of the list cursor.
        int medicationTypeColumnIndex = c.getColumnIndex("typ");
        int medicationNameColumnIndex = c.getColumnIndex("name");
        int medicationIdColumnIndex = c.getColumnIndex("_id");

        boolean isUserDefined = DatabaseHelper.isTrue(c, "is_user_defined");
        boolean isActive = DatabaseHelper.isTrue(c, "is_active");

        // The stored type value is used directly as the radio group's child index, so the order of
        // the buttons in the layout must follow the type numbering; editMedication maps the
        // checked index back to a type the same way.
        int typeIndex = c.getInt(medicationTypeColumnIndex);

        mAreaEditMedicationNameEditText.setText(c.getString(medicationNameColumnIndex));
        // Remembered for the later save or delete, which re-query by this id.
        mMedicationItemId = c.getLong(medicationIdColumnIndex);

        ((RadioButton) mAreaEditMedicationTypeRadioGroup.getChildAt(typeIndex)).setChecked(true);
        mAreaEditMedicationActivCheckbox.setChecked(isActive);

        // Only user-defined entries may change name and type; for default entries those controls
        // are disabled and only the active checkbox stays usable.
        if (isUserDefined)
        {
            mAreaEditMedicationNameEditText.setEnabled(true);
            for (int i = 0; i < mAreaEditMedicationTypeRadioGroup.getChildCount(); i++)
            {
                mAreaEditMedicationTypeRadioGroup.getChildAt(i).setEnabled(true);
            }
        }
        else
        {
            mAreaEditMedicationNameEditText.setEnabled(false);
            for (int i = 0; i < mAreaEditMedicationTypeRadioGroup.getChildCount(); i++)
            {
                mAreaEditMedicationTypeRadioGroup.getChildAt(i).setEnabled(false);
            }
        }
    }

    private void showAreaEditMedication()
    {
        // Mode is set before the slide-in starts, so a back press during the animation already
        // closes this panel.
        mode = Mode.EDIT_MEDICATION;

        // Slides the panel down from above by its own height: the Y offset runs from -1 to 0 of
        // the view's size.
        final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation
                .RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));

        mAreaEditMedication.setAnimation(anim);

        disableListArea();

        mAreaEditMedication.setVisibility(View.VISIBLE);
    }

    private void hideAreaEditMedication()
    {
        // Reverse slide: the view becomes GONE at once, and the listener below closes the
        // keyboard, re-enables the list and returns to LIST when the animation ends.
        final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Util.getInstance().hideKeyboard(getContext(), mAreaEditMedicationNameEditText.getWindowToken());
                enableListArea();
                mode = Mode.LIST;
            }

        });
        mAreaEditMedication.setAnimation(anim);

        mAreaEditMedication.setVisibility(View.GONE);
    }

    private void editMedication()
    {
        // Re-reads the row from the view by id instead of trusting the form, then writes only the
        // columns that differ. Example: for a default medication whose checkbox went from checked
        // to unchecked, only is_active = 0 is written; for a user-defined one whose name was also
        // edited, name is added.
        Cursor c = getContext().getContentResolver().query(ViewMedikamentPlusEinnahmen.CONTENT_URI, null, "_id = " + mMedicationItemId, null, null);
        if (c.moveToFirst())
        {
            boolean isUserDefined = DatabaseHelper.isTrue(c, "is_user_defined");
            boolean medicationIsActiveOld = DatabaseHelper.isTrue(c, "is_active");

            boolean changesFlag = false;

            ContentValues contentValues = new ContentValues();
            if (isUserDefined)
            {
                String medicationNameOld = c.getString(c.getColumnIndex("name"));
                int medicationTypeOld = c.getInt(c.getColumnIndex("typ"));

                // The field text is compared untrimmed, so added leading or trailing spaces count
                // as a change and are stored.
                if (!medicationNameOld.equals(mAreaEditMedicationNameEditText.getText().toString()))
                {
                    changesFlag = true;
                    contentValues.put("name", mAreaEditMedicationNameEditText.getText().toString());
                }

                if (medicationIsActiveOld != mAreaEditMedicationActivCheckbox.isChecked())
                {
                    changesFlag = true;
                    contentValues.put("is_active", DatabaseHelper.booleanToInteger(mAreaEditMedicationActivCheckbox.isChecked()));
                }

                // The new type is the index of the first checked button, or 0 when none is
                // checked.
                int medicationTypeNew = 0;
                for (int i = 0; i < mAreaEditMedicationTypeRadioGroup.getChildCount(); i++)
                {
                    RadioButton radioButton = (RadioButton) mAreaEditMedicationTypeRadioGroup.getChildAt(i);
                    if (radioButton.isChecked())
                    {
                        medicationTypeNew = i;
                        break;
                    }
                }

                if (medicationTypeOld != medicationTypeNew)
                {
                    changesFlag = true;
                    contentValues.put("typ", medicationTypeNew);
                }

            }
            else
            {
                if (medicationIsActiveOld != mAreaEditMedicationActivCheckbox.isChecked())
                {
                    changesFlag = true;
                    contentValues.put("is_active", DatabaseHelper.booleanToInteger(mAreaEditMedicationActivCheckbox.isChecked()));
                }
            }

            // When nothing differs there is no update, no notification, and hasChanges is left as
            // it was.
            if (changesFlag)
            {
                // The sync bookkeeping for a local update is added to the same ContentValues, so
                // it is written in the same update call.
                AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(contentValues);

                getContext().getContentResolver().update(Medikament.CONTENT_URI, contentValues, "_id = " + mMedicationItemId, null);

                getContext().getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
                hasChanges = true;
            }
        }
        // Closed on both branches, including when no row matched the id.
        c.close();
    }

    private void deleteMedication()
    {
        Cursor c = getContext().getContentResolver().query(ViewMedikamentPlusEinnahmen.CONTENT_URI, null, "_id = " + mMedicationItemId, null, null);

        // If the row is no longer in the view, nothing is written and hasChanges stays unchanged.
        if (c.moveToFirst())
        {
            boolean isUserDefined = DatabaseHelper.isTrue(c, "is_user_defined");

            ContentValues contentValues = new ContentValues();
            // A soft removal: the row is updated, not deleted, with is_active and is_selected both
            // cleared.
            contentValues.put("is_active", 0);
            contentValues.put("is_selected", 0);

            // A default row now fails the loader's condition, since is_selected and
            // is_user_defined are both false, and drops out of the list; user-defined rows get the
            // delete bookkeeping instead of the update bookkeeping.
            if (isUserDefined)
            {
                AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(contentValues, true);
            }
            else
            {
                AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(contentValues);
            }

            getContext().getContentResolver().update(Medikament.CONTENT_URI, contentValues, "_id = " + mMedicationItemId, null);

            hasChanges = true;

            getContext().getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
        }
        c.close();
    }

    private void showAreaSelection()
    {
        // The selection panel rises from below: the Y offset runs from 1 to 0 of its height.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));

        areaAuswahl.setAnimation(anim);

        disableListArea();
        areaAuswahl.setVisibility(View.VISIBLE);
    }

    private void hideAreaSelection()
    {
        // Slides the panel back down; the list is enabled again and mode set to LIST only when the
        // animation ends.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                enableListArea();
                mode = Mode.LIST;
            }

        });
        areaAuswahl.setAnimation(anim);

        areaAuswahl.setVisibility(View.GONE);
    }

    private void showAreaCreateCustomMedikament()
    {
        // Cleared each time, so text from an earlier attempt is not shown again.
        editTextMedikament.setText(null);

        // The create panel slides down from above while the selection panel leaves downwards, so
        // one replaces the other.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Focus and the keyboard wait until the slide-in has finished.
                editTextMedikament.requestFocus();
                Util.getInstance().showKeyboard(getContext(), editTextMedikament);
            }
        });
        areaCreateCustomMedikament.setAnimation(anim);

        // A second animation object, because the selection panel moves the opposite way from the
        // create panel.
        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        areaAuswahl.setAnimation(anim);
        areaAuswahl.setVisibility(View.GONE);
        areaCreateCustomMedikament.setVisibility(View.VISIBLE);
    }

    private void hideAreaCreateCustomMedikament()
    {
        // Also used by createMedikament after a successful insert, so saving closes the panel by
        // the same path as cancelling.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The keyboard is hidden, the list enabled and mode reset only after the slide-out
                // ends.
                Util.getInstance().hideKeyboard(getContext(), editTextMedikament.getWindowToken());
                enableListArea();
                mode = Mode.LIST;
            }
        });
        areaCreateCustomMedikament.setAnimation(anim);

        areaCreateCustomMedikament.setVisibility(View.GONE);
    }

    private void enableListArea()
    {
        // Both toggles invalidate the options menu so that onPrepareOptionsMenu re-evaluates the
        // add action's visibility.
        getListView().setEnabled(true);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void disableListArea()
    {
        getListView().setEnabled(false);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true when the press closed a panel; in LIST mode it returns false so the back
        // press is not consumed here, after starting a medication sync if anything was written.
        boolean ret = true;
        switch (mode)
        {
            // CREATE_CUSTOM returns to LIST only when its slide-out animation ends.
            case CREATE_CUSTOM:
                hideAreaCreateCustomMedikament();
                break;
            case LIST:
                if (hasChanges)
                    SyncService.startExplicit(getContext(), SyncService.SyncType.MEDIKAMENTE);
                ret = false;
                break;
            case SELECTION:
                hideAreaSelection();
                // Set here as well as in the animation listener, so the mode is already LIST while
                // the slide-out runs.
                mode = Mode.LIST;
                break;
            case EDIT_MEDICATION:
                hideAreaEditMedication();
                mode = Mode.LIST;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Keeps rows without a client deletion time that are either selected or user-defined; both
        // placeholders receive the database's true string, and the sort order comes from
        // Medikament for the view's name.
        return new CursorLoader(this.getActivity(), ViewMedikamentPlusEinnahmen.CONTENT_URI, null, String.format("%s IS NULL AND ( %s=? OR %s=? )", "client_deleted_utc_millis", "is_selected",
                "is_user_defined"), new String[]
        {
                DatabaseHelper.DB_TRUE_STRING, DatabaseHelper.DB_TRUE_STRING
        }, Medikament.getSortOrder(true, "view_medikament_plus_einnahmen"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loader keeps ownership of the cursor; after the swap the scroll can find a row
        // inserted just before.
        adapter.swapCursor(data);
        scrollToInsertedItem();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference when the loader discards its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_cancel:
                hideAreaCreateCustomMedikament();
                break;
            case R.id.btn_save:
                createMedikament();
                // The mode is set to LIST only when createMedikament closed the create area.
                if (areaCreateCustomMedikament.getVisibility() != View.VISIBLE)
                    mode = Mode.LIST;
                break;
            case R.id.edit_medication_btn_cancel:
                hideAreaEditMedication();
                break;
            case R.id.edit_medication_btn_save:
                // The update runs before the panel closes, and the panel closes even when nothing
                // was changed.
                editMedication();
                hideAreaEditMedication();
                break;
            case R.id.edit_medication_btn_delete:
                // Deletion waits for the confirmation dialog; the edit panel stays open meanwhile.
                showDeleteMedicationDialog();
                break;
            case R.id.btn_select_default_medikament:
                // Mode returns to LIST before a separate fragment is shown for picking a default
                // medication.
                mode = Mode.LIST;
                Util.showFragment(getActivity().getSupportFragmentManager(), new EinstellungenMedikamenteAuswahlFragment());
                break;
            case R.id.btn_create_custom_medikament:
                showAreaCreateCustomMedikament();
                // Mode is set after the call, because the create panel's show animation never
                // touches it.
                mode = Mode.CREATE_CUSTOM;
                break;
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            // Only the positive answer removes the row and closes the edit panel; any other button
            // leaves the panel open.
            case DialogInterface.BUTTON_POSITIVE:
                deleteMedication();
                hideAreaEditMedication();
                break;
        }
    }

    @Override
    public boolean onEditTextBackPressed(TypefacedEditText editText)
    {
        // Consumes the press only in CREATE_CUSTOM, where it closes the create panel; in any other
        // mode it returns false.
        boolean ret = false;
        if (mode == Mode.CREATE_CUSTOM)
        {
            hideAreaCreateCustomMedikament();
            ret = true;
        }
        return ret;
    }

    /**
     * Binds each row to a list item with the type icon, the name, an active or inactive label and
     * the summed intake amount formatted for the medication's type.
     */
    private class MedikamentAdapter extends CursorAdapter
    {
        private final LayoutInflater layoutInflater;
        private final SparseArray<NumberFormat> mapMedikamentTypToFormatter;
        private final NumberFormat nfTablette;
        private final NumberFormat nfSaft;
        private final NumberFormat nfInjektion;
        private final NumberFormat nfInhalation;

        public MedikamentAdapter(Context context, Cursor c)
        {
            // The third argument turns off automatic requery; fresh data only arrives when the
            // loader swaps cursors.
            super(context, c, false);

            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Locale locale = Locale.getDefault();

            // One formatter per type, built once for the default locale and looked up by type
            // constant in bindView.
            mapMedikamentTypToFormatter = new SparseArray<NumberFormat>();

            nfTablette = Util.getMedikamentEinnahmeWertFormatter(locale, Medikament.MedikamentTyp.Tablette);
            mapMedikamentTypToFormatter.put(Medikament.MedikamentTyp.Tablette, nfTablette);

            nfSaft = Util.getMedikamentEinnahmeWertFormatter(locale, Medikament.MedikamentTyp.Saft);
            mapMedikamentTypToFormatter.put(Medikament.MedikamentTyp.Saft, nfSaft);

            nfInjektion = Util.getMedikamentEinnahmeWertFormatter(locale, Medikament.MedikamentTyp.Injektion);
            mapMedikamentTypToFormatter.put(Medikament.MedikamentTyp.Injektion, nfInjektion);

            nfInhalation = Util.getMedikamentEinnahmeWertFormatter(locale, Medikament.MedikamentTyp.Inhalation);
            mapMedikamentTypToFormatter.put(Medikament.MedikamentTyp.Inhalation, nfInhalation);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The ViewHolder is stored as the view's tag, so bindView reuses the child lookups
            // instead of searching the layout again.
            final View convertView = layoutInflater.inflate(R.layout.fragment_einstellungen_medikamente_listitem, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.viewImage = (ImageView) convertView.findViewById(R.id.img);
            viewHolder.viewMedikament = (TextView) convertView.findViewById(R.id.txt_medikament);
            viewHolder.viewActive = (TextView) convertView.findViewById(R.id.txt_active);
            viewHolder.viewInactive = (TextView) convertView.findViewById(R.id.txt_inactive);
            viewHolder.viewSummeEinnahmen = (TextView) convertView.findViewById(R.id.txt_summe_einnahmen);
            convertView.setTag(viewHolder);

            return convertView;
        }

        @Override
        public void bindView(View view, Context context, Cursor currentItem)
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            final int idxName = currentItem.getColumnIndex("name");
            final boolean isActive = DatabaseHelper.isTrue(currentItem, "is_active");

            // The type read from the row selects the icon, the formatter and the unit, so every
            // type stored in the view needs an entry in the formatter map.
            final int typ = ViewMedikamentPlusEinnahmen.CursorUtil.getMedikamentTyp(currentItem);

            viewHolder.viewImage.setImageResource(Medikament.MedikamentTyp.getImage(typ));
            viewHolder.viewMedikament.setText(currentItem.getString(idxName));
            // Exactly one of the two labels is visible, depending on is_active.
            viewHolder.viewActive.setVisibility(isActive ? View.VISIBLE : View.GONE);
            viewHolder.viewInactive.setVisibility(isActive ? View.GONE : View.VISIBLE);
            // Builds "label: amount unit", with the summed amount passed through the formatter of
            // the row's type.
            viewHolder.viewSummeEinnahmen.setText(String.format("%s: %s %s", getString(R.string.einnahmen), mapMedikamentTypToFormatter.get(typ).format(ViewMedikamentPlusEinnahmen.CursorUtil.getMengeSummiert(currentItem)),
                    Medikament.MedikamentTyp.getEinheitEinnahme(typ, getContext())));
        }

        /**
         * Holds the five child views of one list item.
         */
        private class ViewHolder
        {
            private ImageView viewImage;
            private TextView viewMedikament;
            private TextView viewActive;
            private TextView viewInactive;
            private TextView viewSummeEinnahmen;
        }
    }

    /**
     * LIST means no panel is open; SELECTION, CREATE_CUSTOM and EDIT_MEDICATION each match the
     * panel that is currently shown.
     */
    private static enum Mode
    {
        LIST, SELECTION, CREATE_CUSTOM, SELECT_DEFAULT, EDIT_MEDICATION
    }
}
