/*
 * Draws light-grey tick marks over a standard SeekBar. After the default bar is drawn, onDraw
 * places full-height lines at the padded left edge and at each quarter of the track, with shorter
 * lines midway between them. initSeekBar, called by every constructor, builds the one Paint the
 * ticks use.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {
    /**
     * Number of intervals across the track, giving STEP_COUNT + 1 major ticks when the width
     * divides evenly.
     */
    private static final int STEP_COUNT = 4;
    private static final int STROKE_WIDTH = 2;
    private Paint paintLine;

    public CustomSeekBar(Context context) {
        super(context);
        initSeekBar();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeekBar();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSeekBar();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = 0;
        int endHeight = getHeight();
        // Ticks are placed in the bar's own canvas coordinates, inside its padding.
        int startPixelsCount = getPaddingLeft();
        int endPixelsCount = getWidth() - getPaddingRight();
        // Integer division: a 203-pixel track gives stepX 50, so major ticks fall at offsets 0,
        // 50, 100, 150 and 200, and the last 3 pixels get none.
        int stepX = (endPixelsCount - startPixelsCount) / STEP_COUNT;
        // too narrow for tick marks; a zero step would never leave the loop
        if (stepX <= 0) {
            return;
        }
        for (int i = startPixelsCount; i <= endPixelsCount; i += stepX) {
            canvas.drawLine(i, height, i, endHeight, paintLine);
            // Minor ticks are drawn only where a full step still fits, so none follows the last
            // major tick; each spans the middle half of the height.
            if (i + stepX <= endPixelsCount) {
                canvas.drawLine(i + stepX / 2, height + getHeight() / 4, i + stepX / 2, endHeight - getHeight() / 4,
                        paintLine);
            }
        }
    }

    private void initSeekBar() {
        paintLine = new Paint();
        paintLine.setColor(Color.LTGRAY);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(STROKE_WIDTH);
    }
}
