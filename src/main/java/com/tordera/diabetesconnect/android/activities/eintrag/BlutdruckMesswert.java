/*
 * Row for a blood pressure reading made of two nullable values, systolic and diastolic. They are
 * shown together as one formatted text with the mm Hg unit, and text appears only when both are
 * set. Editing uses two NumberPickers in the keyboard area, each limited to 20 to 300, instead of
 * key input. Opening the input fills any missing value with 120 or 80 and notifies the listener.
 * The EditText is only a display here: updateDisplayValue refreshes it after every picker change,
 * and clearing sets both values back to null.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;

import net.simonvt.numberpicker.NumberPicker;

public class BlutdruckMesswert extends AbstractWertUndEinheitMesswert
{
    /**
     * Defaults used when a value is missing at the start of editing, and by the picker getters
     * before the pickers exist.
     */
    private static final int INITIAL_SYSTOLISCH = 120;
    private static final int INITIAL_DIASTOLISCH = 80;

    /**
     * Null means no value has been entered; if either value is null, the display text is empty.
     */
    private Integer wertSystolisch;
    private Integer wertDiastolisch;

    private NumberPicker npSystolisch;
    private NumberPicker npDiastolisch;

    public BlutdruckMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, Integer wertSystolisch, Integer wertDiastolisch)
    {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        this.wertSystolisch = wertSystolisch;
        this.wertDiastolisch = wertDiastolisch;

        setDrawable(R.drawable.entry_blutdruck);
        setLabel(context.getString(R.string.blutdruck));
        setEinheit(context.getString(R.string.mm_hg));
    }

    @Override
    protected void updateDisplayValue()
    {
        // For example, systolic 130 with diastolic null gives empty text, so hasInput is false and
        // the delete icon is hidden.
        if ((wertSystolisch == null || wertDiastolisch == null))
        {
            editText.setText(null);
        }
        else
        {
            editText.setText(Util.getInstance().formatBlutdruck(context, wertSystolisch, wertDiastolisch));
        }
    }

    @Override
    protected void addInputViewTo(LinearLayout llArea)
    {
        View v = layoutInflater.inflate(R.layout.messwert_eingabe_blutdruck, null);

        // The listener is notified only when a default was filled in, because the values just
        // changed from null.
        boolean doNotify = false;
        if(wertSystolisch == null){
            wertSystolisch = INITIAL_SYSTOLISCH;
            doNotify = true;
        }
        if(wertDiastolisch == null){
            wertDiastolisch = INITIAL_DIASTOLISCH;
            doNotify = true;
        }
        if(doNotify){
            notifyMesswertChangedListener();
        }

        npSystolisch = (NumberPicker) v.findViewById(R.id.np_systolisch);
        npSystolisch.setMaxValue(300);
        npSystolisch.setMinValue(20);
        // The range is set before the value, so the default 120 lies inside it.
        npSystolisch.setValue(wertSystolisch);
        npSystolisch.setFocusable(true);
        npSystolisch.setFocusableInTouchMode(true);
        npSystolisch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // If the other value was cleared while the pickers were open, it is taken from its
                // own picker, so both values are set and the text shows again. For example, after
                // a delete, turning systolic to 125 takes diastolic from its picker.
                if (wertDiastolisch == null)
                {
                    wertDiastolisch = getDiastolischFromPicker();
                }
                wertSystolisch = getSystolischFromPicker();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        // Blocks focus from the picker's inner views, so the picker itself takes focus.
        npSystolisch.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        npDiastolisch = (NumberPicker) v.findViewById(R.id.np_diastolisch);
        npDiastolisch.setMaxValue(300);
        npDiastolisch.setMinValue(20);
        npDiastolisch.setValue(wertDiastolisch);
        npDiastolisch.setFocusable(true);
        npDiastolisch.setFocusableInTouchMode(true);
        npDiastolisch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                if (wertSystolisch == null)
                {
                    wertSystolisch = getSystolischFromPicker();
                }
                wertDiastolisch = getDiastolischFromPicker();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        npDiastolisch.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The picker view fills the whole keyboard area.
        llArea.addView(v, lp);
    }

    @Override
    protected void restartEdit()
    {
        // Fills missing values with the defaults and moves existing pickers to them before the
        // display is refreshed; after a clear, both become 120 and 80.
        if(wertSystolisch == null){
            wertSystolisch = INITIAL_SYSTOLISCH;
            if (npSystolisch != null)
            {
                npSystolisch.setValue(wertSystolisch);
            }
        }

        if(wertDiastolisch == null){
            wertDiastolisch = INITIAL_DIASTOLISCH;
            if (npDiastolisch != null)
            {
                npDiastolisch.setValue(wertDiastolisch);
            }
        }

        super.restartEdit();
    }

    @Override
    protected void clearMesswert()
    {
        // The pickers keep their positions; only the stored values and the display are reset.
        wertSystolisch = null;
        wertDiastolisch = null;
        updateDisplayValue();
    }

    @Override
    public View getAndConfigureView()
    {
        View res = super.getAndConfigureView();

        // The cursor is hidden because values come only from the pickers, not from typing.
        editText.setCursorVisible(false);

        return res;
    }


    private int getSystolischFromPicker()
    {
        // Falls back to the default while the input view has not been built yet.
        return (npSystolisch == null ? INITIAL_SYSTOLISCH : npSystolisch.getValue());
    }

    private int getDiastolischFromPicker()
    {
        return (npDiastolisch == null ? INITIAL_DIASTOLISCH : npDiastolisch.getValue());
    }

    /**
     * Returns null when no systolic value has been entered; getWertDiastolisch behaves the same
     * way.
     */
    public Integer getWertSystolisch()
    {
        return wertSystolisch;
    }

    public Integer getWertDiastolisch()
    {
        return wertDiastolisch;
    }

}
