package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.util.TypefaceUtil;

public class TypefacedButton extends Button {

    public TypefacedButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // the custom typeface is only applied outside the layout editor
        if (!isInEditMode()) {
            TypedArray arr = ctx.obtainStyledAttributes(attrs, R.styleable.TypefacedView);
            String typefaceAssetName = arr.getString(R.styleable.TypefacedView_typeface);
            arr.recycle();
            // Without a typeface attribute the platform default face is kept.
            if (typefaceAssetName != null) {
                setTypeface(TypefaceUtil.createFromAsset(ctx, typefaceAssetName));
            }
        }
    }
}
