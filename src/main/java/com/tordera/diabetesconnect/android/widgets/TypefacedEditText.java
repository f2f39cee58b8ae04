/*
 * EditText that loads a typeface from an asset named by its TypefacedView attribute, and lets a
 * listener take the Back key before the input method does. onKeyPreIme offers Back to the listener
 * first and consumes it only when the listener returns true. Otherwise normal handling, such as
 * closing the soft keyboard, goes on.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.util.TypefaceUtil;

public class TypefacedEditText extends EditText {
    private IBackPressed onBackPressedListener;

    public interface IBackPressed {
        boolean onEditTextBackPressed(TypefacedEditText editText);
    }

    public TypefacedEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // the custom typeface is only applied outside the layout editor
        if (!isInEditMode()) {
            TypedArray arr = ctx.obtainStyledAttributes(attrs, R.styleable.TypefacedView);
            String typefaceAssetName = arr.getString(R.styleable.TypefacedView_typeface);
            arr.recycle();
            // Without the attribute, the default typeface stays.
            if (typefaceAssetName != null) {
                Typeface tf = TypefaceUtil.createFromAsset(ctx, typefaceAssetName);
                setTypeface(tf);
            }

        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checked for every Back event, down and up alike, so the listener may be called twice per
        // press.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackPressedListener != null && onBackPressedListener.onEditTextBackPressed(this)){
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressedListener(IBackPressed onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }
}
