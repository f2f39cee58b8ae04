/*
 * Image view that tints itself while pressed. On each drawable state change it applies a
 * semi-transparent black filter if the view is pressed and clears the filter otherwise.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that darkens while it is pressed.
 */
public class CustomClickableImageView extends ImageView {

    public CustomClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // Alpha 100 of 255 is about 39% black. SRC_ATOP darkens only the image's opaque pixels
            // and leaves transparent areas untouched.
            setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
