/*
 * NumberPicker subclass whose getCustomTypeface reads an asset name from the TypefacedView
 * attribute and loads it through TypefaceUtil, returning null when no name is set.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.util.TypefaceUtil;

import net.simonvt.numberpicker.NumberPicker;

public class TypefacedNumberPicker extends NumberPicker {

    public TypefacedNumberPicker(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

    }

    protected Typeface getCustomTypeface(Context ctx, AttributeSet attrs) {
        TypedArray arr = ctx.obtainStyledAttributes(attrs, R.styleable.TypefacedView);
        // The name is copied out before recycle, since the TypedArray cannot be read afterwards.
        String typefaceAssetName = arr.getString(R.styleable.TypefacedView_typeface);
        arr.recycle();

        if (typefaceAssetName != null) {
            return TypefaceUtil.createFromAsset(ctx, typefaceAssetName);
        }

        return null;
    }
}
