/*
 * Shows a dose row for one medication, identified by medikamentId, whose value is kept in wert as
 * a Float, or null when empty. The formatter and the icon both depend on the medication type. The
 * name is used both as the label and as the unit text. After each keystroke the text is reparsed
 * and the value is capped at 2000, and mayAppendChar limits only the number of fraction digits.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MedikamentMesswert extends AbstractWertUndEinheitMesswert {

    final NumberFormat nf;
    final long medikamentId;

    private final String LOG_TAG = getClass().getSimpleName();

    private Float wert;
    private final Locale locale;

    public MedikamentMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, String medikamentName, int typ, long medikamentId, Float wert) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);
        this.wert = wert;
        this.medikamentId = medikamentId;
        this.setDrawable(Medikament.MedikamentTyp.getImage(typ));
        this.setLabel(medikamentName);
        // The unit text is the medication name with a leading space.
        this.setEinheit(String.format(" %s", medikamentName));
        locale = Locale.getDefault();
        nf = Util.getMedikamentEinnahmeWertFormatter(locale, typ);
    }

    protected void updateDisplayValue() {
        if (wert == null)
            editText.setText(null);
        else
            editText.setText(nf.format(wert));
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {
        // This keyboard always offers a decimal key, shown as a comma or a dot depending on the
        // separator of the stored locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        if (symbols.getDecimalSeparator() == ',') {
            linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.COMMA, this));
        } else {
            linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.DOT, this));
        }
    }

    @Override
    protected void clearMesswert() {
        wert = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int key) {
        super.sendKey(key);
        if (editText.getText().toString().length() == 0) {
            wert = null;
        } else {
            try {
                // The limit check runs only after a successful parse. Empty text sets the value to
                // null, and a parse failure keeps the old value without checking limits.
                wert = nf.parse(editText.getText().toString()).floatValue();
                checkLimits();
            } catch (ParseException pe) {
                Log.e(LOG_TAG, "", pe);
            }
        }
    }

    @Override
    protected boolean mayAppendChar(char key) {
        String s = editText.getText().toString() + Character.toString(key);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char sep = symbols.getDecimalSeparator();
        // The integer part is not limited here; large values are caught later by checkLimits.
        return Util.getInstance().getAnzahlNachkommastellen(s, sep) <= nf.getMaximumFractionDigits();
    }

    /**
     * Typing "2500" parses to 2500, which is over 2000. The value becomes 2000, the text is
     * rewritten to the formatted 2000, and a toast reports the maximum.
     */
    private void checkLimits() {
        int maxValue = 2000;
        // wert is not null here, because this method is only called right after a successful
        // parse.
        if (wert > maxValue) {
            wert = (float)maxValue;
            updateDisplayValue();
            showToast(context, 0, maxValue);
        }
    }

    public Float getWert() {
        return wert;
    }
    public long getMedikamentId() {
        return medikamentId;
    }
}
