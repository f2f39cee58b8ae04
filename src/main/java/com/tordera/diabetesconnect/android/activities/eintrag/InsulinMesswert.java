/*
 * Holds one insulin dose entry: a nullable Float amount, the id of the chosen insulin and a
 * NumberFormat from Util for the default locale. The label follows the insulin type, and the unit
 * slot shows the insulin name. Keyboard input runs through mayAppendChar, then sendKey re-parses
 * the text into the amount. No upper cap is applied to the parsed amount.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.InsulinType;
import com.tordera.diabetesconnect.android.widgets.NumberKeyboardView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class InsulinMesswert extends AbstractWertUndEinheitMesswert {

    private final String LOG_TAG = getClass().getSimpleName();

    private Float wert; // Wert kann null sein
    /**
     * Stored as passed, null included, and handed back unchanged by getInsulinId.
     */
    private final Long insulinId;

    private final Locale locale;
    final NumberFormat nf;


    public InsulinMesswert(LayoutInflater layoutInflater,
                           Context context,
                           MesswerteManager messwerteManager,
                           InsulinType insulinType,
                           IMesswertChangedListener messwertChangedListener,
                           Float wert,
                           Long insulinId,
                           String insulinName) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        this.wert = wert;
        this.insulinId = insulinId;

        int resId = R.drawable.entry_insulin;
        setDrawable(resId);
        // The leading space separates the name from the number; a name "X" is shown as " X".
        String einheit = String.format(" %s", insulinName);
        setEinheit(einheit);


        String name;
        // BASAL and BOLUS each get their own label. Any other type, including null, falls through
        // to the correction label.
        if (insulinType == InsulinType.BASAL) {
            name = context.getString(R.string.basal_insulin);

        } else if (insulinType == InsulinType.BOLUS) {
            name = context.getString(R.string.bolus_insulin);

        } else {
            name = context.getString(R.string.korrektur_insulin);
        }
        setLabel(name);

        locale = Locale.getDefault();
        nf = Util.getInsulinWertFormatter(locale);
    }

    protected void updateDisplayValue() {
        if (wert == null) {
            editText.setText(null);
        }
        else {
            editText.setText(nf.format(wert));
        }
        // Moves the cursor to the end so typing continues after the shown amount.
        editText.setSelection(editText.getText().length());
    }

    protected void addInputViewTo(LinearLayout linearLayout) {
        // A comma separator gives a comma key; anything else gives a dot key. These symbols come
        // from the no-argument constructor, which uses the default locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        char sep = symbols.getDecimalSeparator();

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
        wert = null;
        editText.setText(null);
    }

    @Override
    public void sendKey(int keyCode) {
        super.sendKey(keyCode);

        // Empty text clears the amount. Otherwise nf parses it; on a ParseException the error is
        // logged and the old amount is kept.
        if (editText.getText().toString().length() == 0) {
            wert = null;
        } else {
            try {
                wert = nf.parse(editText.getText().toString()).floatValue();
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    protected boolean mayAppendChar(char keyCharacter) {
        // Checks the text plus the new key, allowing at most three whole digits and no more
        // fraction digits than nf allows. So "100" followed by "0" is refused, while "100"
        // followed by the separator passes the whole-digit test.
        String inputValue = editText.getText().toString() + Character.toString(keyCharacter);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char decimalSeparator = symbols.getDecimalSeparator();

        int preDecimals = Util.getInstance().getAnzahlVorkommastellen(inputValue, decimalSeparator);
        return preDecimals <= 3 && Util.getInstance().getAnzahlNachkommastellen(inputValue, decimalSeparator) <= nf.getMaximumFractionDigits();
    }

    public Float getWert() {
        return wert;
    }

    public Long getInsulinId() {
        return insulinId;
    }
}
