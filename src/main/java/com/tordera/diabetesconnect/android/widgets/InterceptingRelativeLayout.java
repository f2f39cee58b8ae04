/*
 * RelativeLayout that decides touch interception from two flags, taken from the InterceptingLayout
 * attributes or the setters. When handleTouchEventOnSelf is set, every event passing through
 * onInterceptTouchEvent is also handed to this layout's onTouchEvent. The layout takes the gesture
 * away from its children unless passTouchEventToChildren is set.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.tordera.diabetesconnect.android.R;

public class InterceptingRelativeLayout extends RelativeLayout {

    private final String LOG_TAG = getClass().getSimpleName();
    private boolean handleTouchEventOnSelf = false;
    private boolean passTouchEventToChildren = false;

    /**
     * Without attributes both flags are false, so every touch is intercepted until the setters
     * change them.
     */
    public InterceptingRelativeLayout(Context context) {
        super(context);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.InterceptingLayout);
        handleTouchEventOnSelf = styledAttrs.getBoolean(R.styleable.InterceptingLayout_handlePointerEventOnSelf, false);
        passTouchEventToChildren = styledAttrs.getBoolean(R.styleable.InterceptingLayout_passPointerEventToChildren, false);
        styledAttrs.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (handleTouchEventOnSelf) {
            // The handled flag it returns plays no part; interception depends only on the return
            // below.
            onTouchEvent(ev);
        }
        // True makes the framework cancel the children's gesture and route further events to this
        // layout's onTouchEvent.
        return !passTouchEventToChildren;
    }

    public boolean isHandleTouchEventOnSelf() {
        return handleTouchEventOnSelf;
    }

    public void setHandleTouchEventOnSelf(boolean handleTouchEventOnSelf) {
        this.handleTouchEventOnSelf = handleTouchEventOnSelf;
    }

    public boolean isPassTouchEventToChildren() {
        return passTouchEventToChildren;
    }

    public void setPassTouchEventToChildren(boolean passTouchEventToChildren) {
        this.passTouchEventToChildren = passTouchEventToChildren;
    }
}
