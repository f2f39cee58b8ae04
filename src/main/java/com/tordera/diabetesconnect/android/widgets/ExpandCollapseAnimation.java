package com.tordera.diabetesconnect.android.widgets;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view: type 0 expands ("ausklappen") it from 0 to its height, type 1
 * collapses ("einklappen") it to 0 and hides it.
 */
public class ExpandCollapseAnimation extends Animation {

    private final View view;
    private final int type;
    private final int endHeight;

    public ExpandCollapseAnimation(View view, int duration, int type) {
        setDuration(duration);
        this.view = view;
        this.type = type;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp.height < 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.endHeight = view.getMeasuredHeight();
        } else {
            this.endHeight = lp.height;
        }
        if (type == 0) {
            lp.height = 0;
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (interpolatedTime < 1.0f) {
            lp.height = (int) (endHeight * (type == 0 ? interpolatedTime : 1.0f - interpolatedTime));
        } else {
            lp.height = endHeight;
            if (type != 0) {
                view.setVisibility(View.GONE);
            }
        }
        view.requestLayout();
    }

    /**
     * Fixes the height of a wrap_content view to the height it needs at the screen's width, so
     * that it can be expanded to it.
     */
    public static void setHeightForWrapContent(Activity activity, View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = view.getMeasuredHeight();
    }
}
