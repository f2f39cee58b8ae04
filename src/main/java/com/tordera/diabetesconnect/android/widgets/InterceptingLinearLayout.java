/*
 * LinearLayout whose touch interception is governed by two flags, read from the InterceptingLayout
 * styleable attributes or set in code. With handleTouchEventOnSelf, each event offered to
 * onInterceptTouchEvent is also fed to this layout's own onTouchEvent. Unless
 * passTouchEventToChildren is set, the layout claims the gesture and children stop receiving it.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;

public class InterceptingLinearLayout extends LinearLayout {

    private final String LOG_TAG = getClass().getSimpleName();
    private boolean handleTouchEventOnSelf = false;
    private boolean passTouchEventToChildren = false;

    /**
     * Built from code, both flags stay false, so the layout intercepts every touch until
     * setPassTouchEventToChildren(true) is called.
     */
    public InterceptingLinearLayout(Context context) {
        super(context);
    }

    public InterceptingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.InterceptingLayout);
        handleTouchEventOnSelf = styledAttrs.getBoolean(R.styleable.InterceptingLayout_handlePointerEventOnSelf, false);
        passTouchEventToChildren = styledAttrs.getBoolean(R.styleable.InterceptingLayout_passPointerEventToChildren, false);
        styledAttrs.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (handleTouchEventOnSelf) {
            // Its result is ignored; only the return value below decides interception.
            onTouchEvent(ev);
        }
        // Returning true steals the gesture: children get ACTION_CANCEL, and later events go
        // straight to this layout's onTouchEvent.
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
