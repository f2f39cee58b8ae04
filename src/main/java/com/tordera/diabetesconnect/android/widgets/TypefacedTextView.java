package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.util.TypefaceUtil;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyTypeface(this, ctx, attrs);
    }

    /** Sets the typeface asset named by the view's typeface attribute; TypefacedButton uses it too. */
    static void applyTypeface(TextView view, Context ctx, AttributeSet attrs) {
        // the custom typeface is only applied outside the layout editor
        if (!view.isInEditMode()) {
            TypedArray arr = ctx.obtainStyledAttributes(attrs, R.styleable.TypefacedView);
            String typefaceAssetName = arr.getString(R.styleable.TypefacedView_typeface);
            arr.recycle();
            // Without a typeface attribute the platform default face is kept.
            if (typefaceAssetName != null) {
                view.setTypeface(TypefaceUtil.createFromAsset(ctx, typefaceAssetName));
            }
        }
    }
}
