/*
 * Third setup wizard page, where the user turns insulin management, and separate
 * correction-insulin management within it, on or off. Each checkbox change is written straight
 * into its preference, and the enabled state of the dependent controls is then worked out again
 * from those preferences. Four underlined labels show the basal, bolus, correction and pump
 * insulin currently selected in the content provider. Tapping a label opens the matching settings
 * screen over the activity content. Whenever the back stack changes, for example when such a
 * screen is closed, the labels are read again. The pump preference decides whether only the pump
 * label area or only the non-pump area is visible.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.provider.Insulin;

public class WizardPage3Fragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,FragmentManager.OnBackStackChangedListener {

    /**
     * Controls kept in fields so that updateUIStates and updateSelectedInsuline can reach them
     * outside onCreateView; they point at the views from the most recent onCreateView.
     */
    private CheckBox chkInsulinVerwalten;
    private CheckBox chkKorrekturinsulinVerwalten;
    private TextView txtBasalinsulin;
    private TextView txtBolusinsulin;
    private TextView txtKorrekturinsulin;
    private TextView txtPumpeninsulin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        View view = inflater.inflate(R.layout.fragment_wizard_page3, null);

        view.findViewById(R.id.btn_previous).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        chkInsulinVerwalten = (CheckBox) view.findViewById(R.id.chk_insulin_verwalten);
        // The stored value is applied before the listener is attached, so filling in the initial
        // state does not call onCheckedChanged and write the preference back.
        chkInsulinVerwalten.setChecked(InsulinVerwalten.getInstance().get(getActivity()));
        chkInsulinVerwalten.setOnCheckedChangeListener(this);

        chkKorrekturinsulinVerwalten = (CheckBox) view.findViewById(R.id.chk_korrekturinsulin_verwalten);
        chkKorrekturinsulinVerwalten.setChecked(KorrekturinsulinExtraVerwalten.getInstance().get(getActivity()));
        chkKorrekturinsulinVerwalten.setOnCheckedChangeListener(this);

        // Each insulin label is underlined and gets this fragment as click handler; onClick tells
        // them apart by view id.
        txtBasalinsulin = (TextView) view.findViewById(R.id.txt_basalinsulin);
        Util.addUnderlineFlag(txtBasalinsulin);
        txtBasalinsulin.setOnClickListener(this);

        txtBolusinsulin = (TextView) view.findViewById(R.id.txt_bolusinsulin);
        Util.addUnderlineFlag(txtBolusinsulin);
        txtBolusinsulin.setOnClickListener(this);

        txtKorrekturinsulin = (TextView) view.findViewById(R.id.txt_korrekturinsulin);
        Util.addUnderlineFlag(txtKorrekturinsulin);
        txtKorrekturinsulin.setOnClickListener(this);

        txtPumpeninsulin = (TextView) view.findViewById(R.id.txt_pumpeninsulin);
        Util.addUnderlineFlag(txtPumpeninsulin);
        txtPumpeninsulin.setOnClickListener(this);

        // Pump therapy shows only the pump insulin area; otherwise only the area with the basal,
        // bolus and correction labels is shown.
        if(Therapieform.getInstance().isPumpe(getActivity()))
        {
            view.findViewById(R.id.area_pumpeninsulin).setVisibility(View.VISIBLE);
            view.findViewById(R.id.area_nicht_pumpeninsulin).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.area_pumpeninsulin).setVisibility(View.GONE);
            view.findViewById(R.id.area_nicht_pumpeninsulin).setVisibility(View.VISIBLE);
        }

        // Must run after all fields above are assigned, because it calls setEnabled on every one
        // of them.
        updateUIStates();

        updateSelectedInsuline();

        // onCreateView can run again for the same fragment instance, for example when it comes
        // back from the back stack, so the old registration is removed first to keep a single one.
        getFragmentManager().removeOnBackStackChangedListener(this);
        getFragmentManager().addOnBackStackChangedListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed here rather than when the view is destroyed, so back-stack
        // changes keep reaching this fragment while another wizard page is shown.
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previous:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_next:
                // Next opens page four through the two-argument Util.showFragment.
                Util.showFragment(getFragmentManager(), new WizardPage4Fragment());
                break;
            case R.id.txt_basalinsulin:
            {
                // The four label cases differ only in the settings fragment class; each is created
                // with sync on exit turned off and shown in android.R.id.content, the activity's
                // root content container.
                EinstellungenInsulinBasalinsulinFragment fragment= new EinstellungenInsulinBasalinsulinFragment();
                fragment.setSyncOnExit(false);
                Util.showFragment(getFragmentManager(), fragment, android.R.id.content, true);
            }
            break;
            case R.id.txt_bolusinsulin:
            {
                EinstellungenInsulinBolusinsulinFragment fragment = new EinstellungenInsulinBolusinsulinFragment();
                fragment.setSyncOnExit(false);
                Util.showFragment(getFragmentManager(), fragment, android.R.id.content, true);
            }
            break;
            case R.id.txt_korrekturinsulin:
            {
                EinstellungenInsulinKorrekturinsulinFragment fragment = new EinstellungenInsulinKorrekturinsulinFragment();
                fragment.setSyncOnExit(false);
                Util.showFragment(getFragmentManager(), fragment, android.R.id.content, true);
            }
            break;
            case R.id.txt_pumpeninsulin:
            {
                EinstellungenInsulinPumpeninsulinFragment fragment = new EinstellungenInsulinPumpeninsulinFragment();
                fragment.setSyncOnExit(false);
                Util.showFragment(getFragmentManager(), fragment, android.R.id.content, true);
            }
            break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.chk_insulin_verwalten:
                // The preference is written before updateUIStates, because that method reads the
                // stored values back rather than the checkbox states.
                InsulinVerwalten.getInstance().set(getActivity(), isChecked);
                updateUIStates();
                break;
            case R.id.chk_korrekturinsulin_verwalten:
                KorrekturinsulinExtraVerwalten.getInstance().set(getActivity(), isChecked);
                updateUIStates();
                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        // Fires on every push and pop, including opening a settings screen; either way the labels
        // are reloaded from the database.
        updateSelectedInsuline();
    }

    /**
     * The correction label is enabled only when both preferences are true. For example, insulin on
     * and correction off enables the correction checkbox and the basal, bolus and pump labels but
     * disables the correction label. Insulin off disables all five controls and leaves their
     * checked state as it is.
     */
    private void updateUIStates() {
        if (InsulinVerwalten.getInstance().get(getActivity())) {
            chkKorrekturinsulinVerwalten.setEnabled(true);
            txtBasalinsulin.setEnabled(true);
            txtBolusinsulin.setEnabled(true);
            txtPumpeninsulin.setEnabled(true);
            if (KorrekturinsulinExtraVerwalten.getInstance().get(getActivity()))
                txtKorrekturinsulin.setEnabled(true);
            else
                txtKorrekturinsulin.setEnabled(false);
        } else {
            chkKorrekturinsulinVerwalten.setEnabled(false);
            txtBasalinsulin.setEnabled(false);
            txtBolusinsulin.setEnabled(false);
            txtKorrekturinsulin.setEnabled(false);
            txtPumpeninsulin.setEnabled(false);
        }
    }

    /**
     * Liest die ausgewählten Insuline aus der Datenbank aus
     */
    private void updateSelectedInsuline() {
        // getActivity returns null once the fragment is detached, which can happen when a
        // back-stack callback arrives late; then nothing is queried.
        Context context = getActivity();
        if (context != null) {
            // The label text is replaced only when the query returns a row, taken from its "name"
            // column; with no selection the label keeps its previous text. Each cursor is closed
            // before the variable is reused for the next column.
            Cursor c = Insulin.getSelectedInsulin(context.getContentResolver(), "is_selected_basal_insulin");
            if (c.moveToFirst()) {
                txtBasalinsulin.setText(c.getString(c.getColumnIndex("name")));
            }
            c.close();

            c = Insulin.getSelectedInsulin(context.getContentResolver(), "is_selected_bolus_insulin");
            if (c.moveToFirst()) {
                txtBolusinsulin.setText(c.getString(c.getColumnIndex("name")));
            }
            c.close();

            c = Insulin.getSelectedInsulin(context.getContentResolver(), "is_selected_korrektur_insulin");
            if (c.moveToFirst()) {
                txtKorrekturinsulin.setText(c.getString(c.getColumnIndex("name")));
            }
            c.close();

            c = Insulin.getSelectedInsulin(context.getContentResolver(), "is_selected_pumpen_insulin");
            if (c.moveToFirst()) {
                txtPumpeninsulin.setText(c.getString(c.getColumnIndex("name")));
            }
            c.close();
        }
    }

}
