/*
 * Holds one body weight entry: a nullable Float, a fixed unit code and a NumberFormat from Util,
 * chosen by default locale and unit, that shows and parses the text field. The constructor sets
 * icon, label and unit text for the base layout. Keys from NumberKeyboardView are filtered by
 * mayAppendChar, sendKey re-parses the field into the value, and updateDisplayValue writes it
 * back. The parsed weight gets no upper cap here.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class GewichtMesswert extends AbstractWertUndEinheitMesswert {

    private final String LOG_TAG = getClass().getSimpleName();
    private final int gewichtEinheit;
    /**
     * Null means empty. sendKey and clearMesswert keep it in step with the text.
     */
    private Float gewichtWert;
    private final Locale locale;
    final NumberFormat nf;

    public GewichtMesswert(LayoutInflater layoutInflater,
                           Context context,
                           MesswerteManager messwerteManager,
                           IMesswertChangedListener messwertChangedListener,
                           int gewichtEinheit,
                           Float gewichtWert) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        this.gewichtEinheit = gewichtEinheit;
        this.gewichtWert = gewichtWert;

        int resId = R.drawable.entry_gewicht;
        setDrawable(resId);

        String name = context.getString(R.string.gewicht);
        setLabel(name);

        String einheit = GewichtEinheit.getInstance().getEinheitAsString(context, gewichtEinheit);
        setEinheit(einheit);

        locale = Locale.getDefault();
        nf = Util.getGewichtWertFormatter(locale, gewichtEinheit);
    }

    protected void updateDisplayValue() {
        if (gewichtWert == null) {
            editText.setText(null);
        }
        else {
            editText.setText(nf.format(gewichtWert));
        }
        // Puts the cursor at the end so further digits extend the shown number.
        editText.setSelection(editText.getText().length());
    }

    protected void addInputViewTo(LinearLayout linearLayout) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char sep = symbols.getDecimalSeparator();

        // The keyboard always gets a decimal key here: a comma when the locale's separator is a
        // comma, a dot for any other separator.
        if (sep == ',') {
            NumberKeyboardView inputView = new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.COMMA, this);
            linearLayout.addView(inputView);

        } else {
            NumberKeyboardView inputView = new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.DOT, this);
            linearLayout.addView(inputView);
        }
    }

    @Override
    protected void clearMesswert() {
        gewichtWert = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int keyCode) {
        super.sendKey(keyCode);

        // Empty text yields null. A ParseException is logged and leaves the previous weight in
        // place.
        if (editText.getText().toString().length() == 0) {
            gewichtWert = null;
        } else {
            try {
                gewichtWert = nf.parse(editText.getText().toString()).floatValue();
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    protected boolean mayAppendChar(char keyCharacter) {
        // Builds the text as it would be after the key. The key is accepted only if that text has
        // at most three whole digits, so a fourth whole digit is refused. The fraction digits must
        // also stay within nf's maximum.
        String inputValue = editText.getText().toString() + Character.toString(keyCharacter);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char decimalSeparator = symbols.getDecimalSeparator();

        int preDecimals = Util.getInstance().getAnzahlVorkommastellen(inputValue, decimalSeparator);
        return preDecimals <= 3 && Util.getInstance().getAnzahlNachkommastellen(inputValue, decimalSeparator) <= nf.getMaximumFractionDigits();
    }

    public int getGewichtEinheit() {
        return gewichtEinheit;
    }

    public Float getGewichtWert() {
        return gewichtWert;
    }
}
