/* Stand-in for TeeChart (com.talverex.teechart, not served): the drawing interface a chart paints through. It holds
 * the current pen, brush, font and text alignment; a backend such as Graphics3DAndroid does the drawing. */
package com.talverex.teechart.drawing;

import android.graphics.Paint;

import com.talverex.teechart.Dimension;
import com.talverex.teechart.IBaseChart;
import com.talverex.teechart.PointDouble;
import com.talverex.teechart.Rectangle;

public abstract class Graphics3D {
    protected final IBaseChart chart;
    protected ChartPen pen = new ChartPen(new Color(0, 0, 0));
    protected ChartBrush brush = new ChartBrush(new Color(255, 255, 255));
    protected ChartFont font = new ChartFont();
    private StringAlignment textAlign = StringAlignment.NEAR;

    protected Graphics3D(IBaseChart chart) {
        this.chart = chart;
    }

    public void setPen(ChartPen pen) {
        this.pen = pen;
    }

    public ChartBrush getBrush() {
        return brush;
    }

    public void setBrush(ChartBrush brush) {
        this.brush = brush;
    }

    public void setFont(ChartFont font) {
        this.font = font;
    }

    public StringAlignment getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(StringAlignment textAlign) {
        this.textAlign = textAlign;
    }

    /** Line height of the current font at the chart's font zoom, in pixels. */
    public int getFontHeight() {
        Paint.FontMetricsInt metrics = font.getPaint((float) (chart.getAspect().getFontZoom() * 0.01))
                .getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    /** Writes text in the current font with its top at y, placed against x by the text alignment. */
    public void textOut(int x, int y, String text) {
        drawString(x, y, text, null);
    }

    protected abstract void drawString(int x, int y, String text, ChartBrush backColor);

    public abstract void measureString(Dimension dim, ChartFont font, String text);

    public abstract void setGraphics(Object g);

    public abstract Object getGraphics();

    public abstract void arc(int x0, int y0, int x1, int y1, double startAngle, double endAngle);

    public abstract void arc(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);

    public abstract void clipEllipse(Rectangle r);

    public abstract void clipPolygon(Point[] points);

    public abstract void clipRectangle(Rectangle r);

    public abstract void unClip();

    public abstract void eraseBackground(int x, int y, int width, int height);

    public abstract void ellipse(int x0, int y0, int x1, int y1);

    public abstract void ellipseEnh(int rx, int ry, int rx2, int ry2);

    protected abstract void transparentEllipse(int x0, int y0, int x1, int y1);

    protected abstract void sphereEnh(int x0, int y0, int x1, int y1);

    public abstract void fillRectangle(ChartBrush brush, int x0, int y0, int width, int height);

    public abstract void rectangle(ChartBrush brush, Rectangle r);

    public abstract void rectangle(Rectangle r);

    public abstract void roundRectangle(Rectangle r, int tx, int ty);

    public abstract void horizontalLine(int x0, int x1, int y);

    public abstract void verticalLine(int x, int y0, int y1);

    public abstract void line(int x0, int y0, int x1, int y1);

    protected abstract void line(ChartPen pen, Point p0, Point p1);

    public abstract void moveTo(int x, int y);

    public abstract void lineTo(int x, int y);

    public abstract void polygon(Point[] points);

    public abstract void polygon(PointDouble[] points);

    public abstract void polygon(ChartBrush brush, Point[] points);

    public abstract void polyLine(Point[] points);

    public abstract void pie(int x0, int y0, int x1, int y1, double startAngle, double endAngle);

    public abstract boolean fillPieSegment(int x0, int y0, int x1, int y1, int middleX, int middleY, int angle0);

    public abstract void pixel(int xPos, int yPos, int backY, Color pixelColor);

    public abstract void setPixel(int xPos, int yPos, int backY, Color pixelColor);

    public abstract void prepareDrawImage();

    public abstract void draw(Rectangle r, Image image, boolean fullRepaint);

    public abstract void draw(int x0, int y0, Image image);

    public abstract void showImage();

    public abstract void drawBlur(Rectangle rect, int blurRadius, boolean isCircle);

    public abstract void drawBlur(PointDouble[] points, int radius);

    public abstract void resetState();

    public abstract void save();

    public abstract void restore();

    public abstract void rotateTransform(Point center, double angle);

    public abstract void resetTransform();

    public abstract void rotateLabel(int x, int y, String s, double angle);
}
