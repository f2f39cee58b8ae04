/*
 * Shows a meal quantity row whose value is kept in mahlzeitWert as a Float, or null when empty. A
 * NumberFormat chosen from the default locale and the meal unit both formats and parses the value.
 * Keystrokes go through sendKey, which reparses the text after the base class has changed it.
 * mayAppendChar rejects a key in advance if it would give more than three integer digits or more
 * fraction digits than the formatter allows.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MahlzeitMesswert extends AbstractWertUndEinheitMesswert {

    final NumberFormat nf;
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * null means no value has been entered, and updateDisplayValue then shows empty text.
     */
    private Float mahlzeitWert;
    private final int mahlzeitEinheit;

    private final Locale locale;

    public MahlzeitMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, int mahlzeitEinheit, Float wert) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);
        this.mahlzeitEinheit = mahlzeitEinheit;
        this.mahlzeitWert = wert;
        this.setDrawable(R.drawable.entry_mahlzeit);
        this.setLabel(context.getString(R.string.mahlzeit));
        this.setEinheit(MahlzeitEinheit.getInstance().getEinheitAsString(context, mahlzeitEinheit));
        locale = Locale.getDefault();
        nf = Util.getMahlzeitWertFormatter(locale, mahlzeitEinheit);
    }

    protected void updateDisplayValue() {
        if (mahlzeitWert == null)
            editText.setText(null);
        else
            editText.setText(nf.format(mahlzeitWert));
        // Moving the cursor to the end makes later keystrokes append after the existing text.
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        final char sep = symbols.getDecimalSeparator();
        // With no fractional digits allowed, the keyboard gets no decimal key. Otherwise the key
        // shows a comma or a dot, matching the separator from the default DecimalFormatSymbols.
        if (nf.getMaximumFractionDigits() == 0) {
            linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.NONE, this));
        } else if (sep == ',') {
            linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.COMMA, this));
        } else {
            linearLayout.addView(new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.DOT, this));
        }
    }

    @Override
    protected void clearMesswert() {
        mahlzeitWert = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int key) {
        super.sendKey(key);
        // Empty text resets the value to null. If parsing fails, the error is logged and the
        // previous value is kept.
        if (editText.getText().toString().length() == 0) {
            mahlzeitWert = null;
        } else {
            try {
                mahlzeitWert = nf.parse(editText.getText().toString()).floatValue();
            } catch (ParseException pe) {
                Log.e(LOG_TAG, "", pe);
            }
        }
    }

    @Override
    protected boolean mayAppendChar(char key) {
        // The candidate text is tested with the key already appended. With separator ',' and one
        // fraction digit allowed, "123" plus "4" gives four integer digits and is rejected, and
        // "12,5" plus "0" gives two fraction digits and is rejected.
        String s = editText.getText().toString() + Character.toString(key);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char sep = symbols.getDecimalSeparator();

        return Util.getInstance().getAnzahlVorkommastellen(s, sep) <= 3 &&
                Util.getInstance().getAnzahlNachkommastellen(s, sep) <= nf.getMaximumFractionDigits();
    }

    public int getMahlzeitEinheit() {
        return mahlzeitEinheit;
    }
    public Float getMahlzeitWert() {
        return mahlzeitWert;
    }
}
