/*
 * A Button that reads the same typeface attribute as TypefacedTextView, through that class's
 * shared helper.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefacedButton extends Button {

    public TypefacedButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        TypefacedTextView.applyTypeface(this, ctx, attrs);
    }
}
