/* Stand-in for AChartEngine (org.achartengine, not served): what a GraphicalView draws. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {

    public abstract DefaultRenderer getRenderer();

    public abstract void draw(Canvas canvas, int width, int height, Paint paint);
}
