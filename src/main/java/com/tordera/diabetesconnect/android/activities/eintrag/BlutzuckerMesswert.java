/*
 * Holds one blood glucose entry: a nullable Float value, a fixed unit code and a NumberFormat from
 * Util, chosen by default locale and unit, that both renders and parses the text field. The
 * constructor gives the base layout its icon, label and unit text. Keys from a NumberKeyboardView
 * pass the mayAppendChar limits. sendKey then re-parses the field into the value and caps it
 * through checkLimits. updateDisplayValue writes the value back into the field.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class BlutzuckerMesswert extends AbstractWertUndEinheitMesswert {

    private final String LOG_TAG = getClass().getSimpleName();
    private final int blutzuckerEinheit;
    /**
     * Null means no value. sendKey derives it from the field's text, and clearMesswert resets it.
     */
    private Float blutzuckerWert;
    private final Locale locale;
    /**
     * The same formatter displays and parses the field, so the text it writes reads back the same
     * way. Its maximum fraction digits also decide the keyboard style and the typing limit.
     */
    final NumberFormat nf;

    public BlutzuckerMesswert(LayoutInflater layoutInflater,
                              Context context,
                              MesswerteManager messwerteManager,
                              IMesswertChangedListener messwertChangedListener,
                              int blutzuckerEinheit,
                              Float blutzuckerWert) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        this.blutzuckerEinheit = blutzuckerEinheit;
        this.blutzuckerWert = blutzuckerWert;

        int resId = R.drawable.entry_blutzucker;
        setDrawable(resId);

        String name = context.getString(R.string.blutzucker);
        setLabel(name);

        String einheit = BlutzuckerEinheit.getInstance().getEinheitAsString(context, blutzuckerEinheit);
        setEinheit(einheit);

        locale = Locale.getDefault();
        nf = Util.getBlutzuckerWertFormatter(locale, blutzuckerEinheit);
    }

    protected void updateDisplayValue() {
        if (blutzuckerWert == null) {
            editText.setText(null);
        }
        else {
            editText.setText(nf.format(blutzuckerWert));
        }
        // Moves the cursor past the last character, so new digits land after the shown value.
        editText.setSelection(editText.getText().length());
    }

    protected void addInputViewTo(LinearLayout linearLayout) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char sep = symbols.getDecimalSeparator();

        // If the formatter allows no fraction digits, the keyboard gets no decimal key. Otherwise
        // the key shows comma or dot, following the locale's decimal separator.
        if (nf.getMaximumFractionDigits() == 0) {
            NumberKeyboardView inputView = new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.NONE, this);
            linearLayout.addView(inputView);

        } else if (sep == ',') {
            NumberKeyboardView inputView = new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.COMMA, this);
            linearLayout.addView(inputView);

        } else {
            NumberKeyboardView inputView = new NumberKeyboardView(context, NumberKeyboardView.DecimalStyle.DOT, this);
            linearLayout.addView(inputView);
        }
    }

    @Override
    protected void clearMesswert() {
        blutzuckerWert = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int keyCode) {
        super.sendKey(keyCode);

        // Reads the text as it stands after the base class has handled the key. Empty text gives
        // null; otherwise nf parses it and the result is capped. On a ParseException the error is
        // only logged, so the earlier value stays.
        if (editText.getText().toString().length() == 0) {
            blutzuckerWert = null;
        } else {
            try {
                blutzuckerWert = nf.parse(editText.getText().toString()).floatValue();
                checkLimits();
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    protected boolean mayAppendChar(char keyCharacter) {
        // Tests the text as it would be after the key, such as "12,3" when "12," is shown and "3"
        // is pressed. The key is refused if the whole-digit count exceeds four or the fraction
        // count exceeds nf's maximum.
        String inputValue = editText.getText().toString() + Character.toString(keyCharacter);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char decimalSeparator = symbols.getDecimalSeparator();

        int preDecimals = Util.getInstance().getAnzahlVorkommastellen(inputValue, decimalSeparator);
        return preDecimals <= 4 && Util.getInstance().getAnzahlNachkommastellen(inputValue, decimalSeparator) <= nf.getMaximumFractionDigits();
    }

    private void checkLimits() {
        // The cap follows the unit preference read from the context, not the field: 1500 for
        // mg/dL, 1000 otherwise. For example, 1600 mg/dL becomes 1500, the field is rewritten and
        // showToast gets 0 and 1500.
        if (BlutzuckerEinheit.getInstance().isMgDl(context)) {
            if (blutzuckerWert > 1500F) {
                blutzuckerWert = 1500F;
                updateDisplayValue();
                showToast(context, 0, 1500);
            }
        } else {
            if (blutzuckerWert > 1000F) {
                blutzuckerWert = 1000F;
                updateDisplayValue();
                showToast(context, 0, 1000);
            }
        }
    }

    public int getBlutzuckerEinheit() {
        return blutzuckerEinheit;
    }

    public Float getBlutzuckerWert() {
        return blutzuckerWert;
    }
}
