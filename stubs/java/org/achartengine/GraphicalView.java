/* Stand-in for AChartEngine (org.achartengine, not served): a View that draws its chart and turns touch drags into
 * pan / DragControl moves and two-finger pinches into zooms, telling the registered listeners. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.tools.MoveListener;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {

    private final AbstractChart mChart;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<MoveListener> mMoveListeners = new ArrayList<MoveListener>();
    private float mLastX;
    private float mLastSpan;
    private boolean mMoved;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    public AbstractChart getChart() {
        return mChart;
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    /** The stand-in shows no zoom buttons, so only onPinch matters. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) {
            mZoomListeners.add(listener);
        }
    }

    public void addMoveListener(MoveListener listener) {
        mMoveListeners.add(listener);
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, getWidth(), getHeight(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a CombinedXYChart reacts to touch in this stub; any other chart gets the plain View
        // handling. AChartEngine's own view attaches its pan and zoom handling to any XY chart.
        if (!(mChart instanceof CombinedXYChart)) {
            return super.onTouchEvent(event);
        }
        CombinedXYChart chart = (CombinedXYChart) mChart;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mMoved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastSpan = Math.abs(event.getX(0) - event.getX(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // In this stub a pinch measures only the horizontal spread of two fingers and
                // changes only the X range. AChartEngine's pinch can also zoom the Y axis when the
                // renderer enables it.
                if (event.getPointerCount() > 1) {
                    float span = Math.abs(event.getX(0) - event.getX(1));
                    if (span > 0 && mLastSpan > 0 && span != mLastSpan && chart.zoom(mLastSpan / span)) {
                        mMoved = true;
                        for (ZoomListener l : mZoomListeners) {
                            l.zoomApplied(new ZoomEvent(mLastSpan / span));
                        }
                        invalidate();
                    }
                    mLastSpan = span;
                } else if (event.getX() != mLastX) {
                    float dx = event.getX() - mLastX;
                    mLastX = event.getX();
                    mMoved = true;
                    if (chart.moveDragControl(dx)) {
                        for (MoveListener l : mMoveListeners) {
                            l.moveApplied();
                        }
                    } else if (chart.pan(dx)) {
                        for (PanListener l : mPanListeners) {
                            l.panApplied();
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && chart.getRenderer().isClickEnabled()) {
                    performClick();
                }
                break;
        }
        return true;
    }
}
