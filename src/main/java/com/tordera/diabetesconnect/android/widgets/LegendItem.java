/*
 * Horizontal legend row built in code: a square colored View followed by a TextView that fills the
 * remaining space. The square's size, the text size and the starting color come from resources and
 * the LegentItem attribute. setText and setBackground change the label and the square afterwards.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;

public class LegendItem extends LinearLayout {
    private View mColoredView;
    private TextView mTextView;

    @SuppressWarnings("deprecation")
    public LegendItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.LegentItem);

        mColoredView = new View(context);
        // The attribute is read as a color resource ID. If it is missing, 0 is passed to getColor,
        // which throws Resources.NotFoundException.
        mColoredView.setBackgroundColor(getResources().getColor(styledAttrs.getResourceId(R.styleable.LegentItem_backgroundColor, 0)));
        LinearLayout.LayoutParams lparamsColoredView = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.legendColorIndicatorSize), (int) context.getResources().getDimension(R.dimen.legendColorIndicatorSize));
        // 3 dp converted to pixels for this screen's density, for example 6 pixels at density 2.0,
        // used as a gap between the square and the text.
        int marginIndicator = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        lparamsColoredView.setMargins(0, 0, marginIndicator, 0);
        addView(mColoredView, lparamsColoredView);

        mTextView = new TextView(context);
        mTextView.setTextColor(getResources().getColor(android.R.color.black));
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        // setTextSize takes sp units, so the pixel dimension is divided back by density: 24 pixels
        // at density 2.0 becomes 12.
        mTextView.setTextSize(getResources().getDimension(R.dimen.legendTextSize) / getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lparams_legenditem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(mTextView, lparams_legenditem);
        styledAttrs.recycle();
    }

    public void setText(String newText) {
        mTextView.setText(newText);
    }

    @SuppressWarnings("deprecation")
    public void setBackground(int resourseId) {
        // Replaces the square's whole background with the drawable, including the color set in the
        // constructor.
        mColoredView.setBackground(getResources().getDrawable(resourseId));
    }
}
