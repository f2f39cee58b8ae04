/*
 * On-screen number keyboard that forwards every key to a measurement entry object. The constructor
 * picks a keyboard layout by decimal separator style and registers the view as its own action
 * listener. Taps arrive in onKey and multi-character keys in onText, and both pass codes one by
 * one to messwert.sendKey. Key previews are off, and the press, release and swipe callbacks do
 * nothing.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.eintrag.AbstractWertUndEinheitMesswert;

public class NumberKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    private final AbstractWertUndEinheitMesswert messwert;
    private final DecimalStyle decimalStyle;

    public NumberKeyboardView(final Context context, final DecimalStyle decimalStyle, final AbstractWertUndEinheitMesswert messwert) {
        // Null attributes with R.attr.keyboardStyle as the default style let the theme style the
        // keyboard.
        super(context, null, R.attr.keyboardStyle);
        this.messwert = messwert;
        this.decimalStyle = decimalStyle;


        setOnKeyboardActionListener(this);
        setPreviewEnabled(false);
        setKeyboard(new KeyboardModel(context, getSymbolResourceId()));
    }

    private int getSymbolResourceId() {
        // Calling equals on the constant tolerates a null decimalStyle, which falls through to
        // symbols_none.
        if (DecimalStyle.COMMA.equals(decimalStyle)) {
            return R.xml.symbols_comma;
        } else if (DecimalStyle.DOT.equals(decimalStyle)) {
            return R.xml.symbols_dot;
        } else {
            return R.xml.symbols_none;
        }
    }

    public enum DecimalStyle {COMMA, DOT, NONE}

    @Override
    public void onPress(int i) {

    }

    @Override
    public void onRelease(int i) {

    }

    @Override
    public void onKey(final int primaryCode, final int[] keyCodes) {
        messwert.sendKey(primaryCode);
    }

    @Override
    public void onText(final CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is widened to its character code, so the text "12" sends 49 then 50.
            messwert.sendKey(text.charAt(i));

        }
    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    class KeyboardModel extends Keyboard {
        public KeyboardModel(final Context context, final int id) {
            super(context, id);
        }
    }
}
