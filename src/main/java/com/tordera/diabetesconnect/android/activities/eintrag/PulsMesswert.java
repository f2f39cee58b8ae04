/*
 * Holds a pulse value typed on a number keyboard without decimals. Each key passes through the
 * base sendKey, after which the text is parsed again into puls, capped at 500 and redrawn.
 * mayAppendChar limits entry to three digits, and an empty field means no value.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

public class PulsMesswert extends AbstractWertUndEinheitMesswert {

    private Integer puls;

    public PulsMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager,
                        IMesswertChangedListener messwertChangedListener, Integer puls) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);
        this.puls = puls;
        setDrawable(R.drawable.entry_puls);
        setLabel(context.getString(R.string.puls));
        setEinheit(context.getString(R.string.bpm));
    }

    @Override
    protected void updateDisplayValue() {
        if (puls == null) {
            editText.setText(null);
        } else {
            editText.setText(Integer.toString(puls));
        }
        // Keeps the cursor after the last digit so further keys append.
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {
        linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.NONE, this));
    }

    @Override
    protected void clearMesswert() {
        puls = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int key) {
        super.sendKey(key);
        // An empty field leaves puls null rather than 0.
        if (editText.getText().toString().length() == 0) {
            puls = null;
        } else {
            puls = Integer.parseInt(editText.getText().toString());
            checkLimits();

        }
    }

    /**
     * Erlaubt hoechstens drei Ziffern.
     */
    @Override
    protected boolean mayAppendChar(char key){
        return editText.getText().toString().length() < 3;
    }

    /**
     * Prueft, ob der Puls innerhalb der Grenzen liegt.
     */
    private void checkLimits() {
        // Three digits allow up to 999, so e.g. 750 is reset to 500, redrawn, and reported in a
        // toast given the bounds 0 and 500.
        if (puls > 500) {
            puls = 500;
            updateDisplayValue();

            showToast(context, 0, 500);
        }
    }

    public Integer getPuls() {
        return puls;
    }
}
