/*
 * Builds a temporary basal rate entry field that pairs a duration with a percentage. Durations
 * under an hour are shown as minutes; from an hour up they are shown as hours and zero-padded
 * minutes. The constructor builds fixed lists of durations and percentages. addInputViewTo fills
 * in missing defaults (0 percent, 5 minutes), then sets up two NumberPickers whose positions are
 * indices into those lists; their listeners write back to the fields, refresh the text and notify
 * the change listener. clearMesswert sets both values to null, and restartEdit restores the same
 * defaults and resets the pickers.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class TempBasalrateMesswert extends AbstractWertUndEinheitMesswert {

    private final String LOG_TAG = getClass().getSimpleName();

    private final int MINUTEN_INCREMENT = 5;
    private final int PROZENT_INCREMENT = 5;
    private final int HOUR_IN_MINUTES = 60;
    private final int MAX_MINUTES_VALUE = 24 * 60;
    private final int MAX_PERCENT_VALUE = 300;

    private Integer minuten;
    private Integer prozent;

    private NumberPicker npProzent;
    private NumberPicker npMinuten;

    private final List<Integer> listMinuten;
    private final List<Integer> listProzent;

    public TempBasalrateMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, Integer selectedMinuten, Integer selectedProzent) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        setDrawable(R.drawable.entry_basalrate);
        setLabel(context.getString(R.string.temp_basalrate));

        this.minuten = selectedMinuten;
        this.prozent = selectedProzent;

        this.listMinuten = new ArrayList<Integer>();
        // Builds 5, 10, … 1440, which is 288 entries; index i stands for (i+1)*5 minutes.
        for (int i=MINUTEN_INCREMENT;i<=MAX_MINUTES_VALUE; i=i+MINUTEN_INCREMENT) {
            listMinuten.add(i);
        }

        this.listProzent = new ArrayList<Integer>();
        // Starts at 0, giving 61 entries from 0 to 300 where index i stands for i*5 percent, with
        // no offset of one as in the minute list.
        for (int i=0;i<=MAX_PERCENT_VALUE; i=i+PROZENT_INCREMENT) {
            listProzent.add(i);
        }
    }

    @Override
    protected void updateDisplayValue() {
        if (prozent != null && minuten != null) {
            // Below 60, the duration is shown in minutes; from 60 up it is shown as hours and
            // zero-padded minutes, so 75 becomes 1:15.
            if (minuten < HOUR_IN_MINUTES) {
                editText.setText(String.format("%d %s %d %s", minuten, context.getString(R.string.minuten_kuerzel), prozent, context.getString(R.string.prozent_kuerzel)));
            } else {
                editText.setText(String.format("%d:%02d %s %d %s", minuten / HOUR_IN_MINUTES, minuten % HOUR_IN_MINUTES, context.getString(R.string.stunden_kuerzel), prozent, context.getString(R.string.prozent_kuerzel)));
            }
        } else {
            editText.setText(null);
        }
    }

    /**
     * Only the percentage decides emptiness; a duration alone still counts as no input.
     */
    public boolean isNullInput() {
        return (this.prozent == null);
    }

    public Integer getSelectedMinuten() {
        return minuten;
    }

    public Integer getSelectedProzent() {
        return prozent;
    }

    private int getMinutenFromPicker() {
        // Index 0 gives 5 minutes, and index 11 gives (11+1)*5 = 60. Before the picker exists, it
        // returns 5.
        return (npMinuten == null) ? MINUTEN_INCREMENT : (npMinuten.getValue()+1) * MINUTEN_INCREMENT;
    }
    private int getProzentFromPicker() {
        // Index 24 gives 24*5 = 120 percent. Before the picker exists, it returns
        // PROZENT_INCREMENT rather than 0.
        return (npProzent == null) ? PROZENT_INCREMENT : npProzent.getValue() * PROZENT_INCREMENT;
    }

    @Override
    public View getAndConfigureView() {
        View res = super.getAndConfigureView();
        editText.setCursorVisible(false);
        return res;
    }

    @Override
    protected void clearMesswert() {
        this.minuten = null;
        this.prozent = null;
        updateDisplayValue();
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {
        View v = layoutInflater.inflate(R.layout.messwert_eingabe_temp_basalrate, null);

        boolean doNotify = false;
        // Defaults are set before the pickers are built so their starting positions can be derived
        // from them. The listener is told once if either default was applied.
        if (this.prozent == null) {
            this.prozent = 0;
            doNotify = true;
        }
        if (minuten == null) {
            this.minuten = MINUTEN_INCREMENT;
            doNotify = true;
        }

        if (doNotify)
            notifyMesswertChangedListener();

        this.npProzent = (NumberPicker) v.findViewById(R.id.np_prozent);

        List<String> listDisplayedValuesMinuten = new ArrayList<String>();
        for (Integer min : listMinuten) {
            // The picker labels use the same minutes versus hours split as updateDisplayValue.
            if (min < HOUR_IN_MINUTES) {
                listDisplayedValuesMinuten.add(String.format("  %3s %s          ", min, context.getString(R.string.minuten_kuerzel)));
            } else {
                listDisplayedValuesMinuten.add(String.format("  %d:%02d %s          ", min / HOUR_IN_MINUTES, min % HOUR_IN_MINUTES, context.getString(R.string.stunden_kuerzel)));
            }
        }

        this.npMinuten = (NumberPicker) v.findViewById(R.id.np_minuten);
        npMinuten.setMinValue(0);
        npMinuten.setMaxValue(listMinuten.size() - 1);
        // The inverse of getMinutenFromPicker: 60 minutes gives 60/5-1 = 11.
        npMinuten.setValue((minuten == null) ? 0 : minuten / MINUTEN_INCREMENT - 1);
        npMinuten.setFocusable(true);
        npMinuten.setFocusableInTouchMode(true);
        npMinuten.setDisplayedValues(listDisplayedValuesMinuten.toArray(new String[listDisplayedValuesMinuten.size()]));
        npMinuten.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the duration changes while no percentage is set, the percentage shown by
                // npProzent is taken, so the display text has both parts.
                if (prozent == null) {
                    prozent = getProzentFromPicker();
                }
                minuten = getMinutenFromPicker();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        npMinuten.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        List<String> listDisplayedValuesProzent = new ArrayList<String>();
        // Here prozent is the loop variable, not the field.
        for (Integer prozent : listProzent) {
            listDisplayedValuesProzent.add(String.format("  %3s %s", prozent, context.getString(R.string.prozent_kuerzel)));
        }

        npProzent.setMinValue(0);
        npProzent.setMaxValue(listProzent.size() - 1);
        // The field has already been defaulted above; 120 percent maps to index 120/5 = 24.
        npProzent.setValue((this.prozent == null) ? PROZENT_INCREMENT : this.prozent / PROZENT_INCREMENT);
        npProzent.setFocusable(true);
        npProzent.setFocusableInTouchMode(true);
        npProzent.setDisplayedValues(listDisplayedValuesProzent.toArray(new String[listDisplayedValuesProzent.size()]));
        npProzent.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the percentage changes while the duration is unset, the duration is read from
                // npMinuten.
                if (minuten == null) {
                    minuten = getMinutenFromPicker();
                }
                prozent = getProzentFromPicker();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        npProzent.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        linearLayout.addView(v, lp);
    }

    @Override
    protected void restartEdit() {
        // Mirrors the defaults in addInputViewTo. The pickers exist only after addInputViewTo has
        // run, so they are reset only when they are not null; index 0 matches 0 percent and 5
        // minutes.
        if (this.prozent == null) {
            this.prozent = 0;
            if (npProzent != null) {
                npProzent.setValue(0);
            }
        }
        if (this.minuten == null) {
            this.minuten = MINUTEN_INCREMENT;
            if (npMinuten != null) {
                npMinuten.setValue(0);
            }
        }
        super.restartEdit();
    }
}
