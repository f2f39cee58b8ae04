/*
 * Draws TeeChart shapes, text and images onto an Android Canvas, which must first be supplied
 * through setGraphics. Most shape methods build android.graphics geometry from chart coordinates.
 * They fill it with the brush's Paint when the brush is visible, then stroke it with the pen's
 * Paint when the pen is visible, so outlines sit on top of fills. A current point kept in currentX
 * and currentY links moveTo, line, horizontalLine, verticalLine and lineTo. Clip and rotation
 * calls change canvas state that unClip, restore and resetTransform pop again.
 */
package com.talverex.teechart.android;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.talverex.teechart.Dimension;
import com.talverex.teechart.IBaseChart;
import com.talverex.teechart.PointDouble;
import com.talverex.teechart.Rectangle;
import com.talverex.teechart.drawing.ChartBrush;
import com.talverex.teechart.drawing.ChartFont;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.Graphics3D;
import com.talverex.teechart.drawing.Image;
import com.talverex.teechart.drawing.Point;
import com.talverex.teechart.drawing.StringAlignment;

public class Graphics3DAndroid extends Graphics3D {

	private Canvas canvas;
	/**
	 * Current pen position. moveTo and the line methods that end at a point set it, and lineTo
	 * reads it as its starting point.
	 */
	protected int currentX, currentY;
	/**
	 * Save count returned by the last rotateTransform. It stays 0 until one runs, which
	 * resetTransform treats as nothing to undo.
	 */
	int restoreCount = 0;

	public Graphics3DAndroid(IBaseChart chart) {
		super(chart);
	}

	@Override
	public void arc(int x0, int y0, int x1, int y1, double StartAngle,
			double EndAngle) {
		// Only stroked: useCenter false draws the open curve without radii, and the brush is never
		// consulted.
		if (this.pen.visible) {
			RectF bounds = new RectF(x0, y0, x1, y1);
			// As in pie, the end angle is turned into the sweep from the start angle.
			canvas.drawArc(bounds, (float) StartAngle,
					(float) (EndAngle - StartAngle), false, pen.getPaint());

		}
	}

	@Override
	public void arc(int x1, int y1, int x2, int y2, int x3, int y3, int x4,
			int y4) {

	}

	@Override
	public void clipEllipse(Rectangle r) {
		Path path = new Path();
		path.addOval(toRectF(r), Path.Direction.CCW);
		// INTERSECT narrows the current clip, so successive clips combine.
		canvas.clipPath(path, Region.Op.INTERSECT);
	}

	@Override
	public void clipPolygon(Point[] points) {
		Path path = new Path();

		// Requires at least one point, since an empty array throws here. clipPath treats the open
		// path as a filled area, which closes it.
		path.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			path.lineTo(points[i].x, points[i].y);
		}

		canvas.clipPath(path, Region.Op.INTERSECT);
	}

	@Override
	public void clipRectangle(Rectangle r) {
		canvas.clipRect(toRect(r), Region.Op.INTERSECT);
	}

	/**
	 * Converts teechart Rectangle to Android RectF
	 * 
	 * @param r
	 */
	private static final RectF toRectF(Rectangle r) {
		return new RectF(r.x, r.y, r.getRight(), r.getBottom());
	}

	private static final Rect toRect(Rectangle r) {
		return new Rect(r.x, r.y, r.getRight(), r.getBottom());
	}

	@Override
	protected void drawString(int x, int y, String text, ChartBrush backColor) {
		// Font size is scaled by the chart's font zoom percentage: a zoom of 150 gives a factor of
		// 1.5.
		Paint p = font
				.getPaint((float) (chart.getAspect().getFontZoom() * 0.01));
		
		p.getTextBounds(text, 0, text.length(), textBounds);
		// Width comes from the glyph bounds plus 2 pixels. Height is the font's full height, not
		// the bounds of these glyphs.
		textSize.width = textBounds.width() + 2;
		textSize.height = getFontHeight();

		StringAlignment align = getTextAlign();

		// Alignment moves x from the anchor to the left edge. With bounds 40 wide, textSize.width
		// is 42, so CENTER starts at x - 21 and FAR at x - 42.
		if (align == StringAlignment.CENTER) {
			x -= (textSize.width / 2);
		} else if (align == StringAlignment.FAR) {
			x -= textSize.width;
		}

		// drawText takes the baseline, so adding the font height (less 2) puts the top of the text
		// near y instead of above it.
		canvas.drawText(text, x, textSize.height + y-2, p);
	}


	/**
	 * Scratch objects shared by drawString and measureString; each call overwrites them.
	 */
	private final Rect textBounds = new Rect();
	private final Dimension textSize = new Dimension(0, 0);

	@Override
	public void measureString(Dimension dim, ChartFont font, String text) {
		Paint p = font.getPaint((float) (chart.getAspect().getFontZoom() * 0.01));
		p.getTextBounds(text, 0, text.length(), textBounds);
		// Unlike drawString, the height here is the tight bounds of this text plus 2, so it varies
		// with the glyphs drawn.
		dim.width = textBounds.width() + 2;
		dim.height = textBounds.height() + 2;
	}

	@Override
	public void eraseBackground(int x, int y, int width, int height) {
		// drawPaint covers the whole current clip area with the brush paint; the rectangle only
		// feeds the brush's getPaint.
		canvas.drawPaint(brush.getPaint(new Rectangle(x, y, width - x, height - y)));
	}

	@Override
	public void ellipse(int x0, int y0, int x1, int y1) {
		RectF r = new RectF(x0, y0, x1, y1);
		if (brush.getVisible()) {

			// The oval is inscribed in the corner box, while the brush's Rectangle wants x, y,
			// width and height, hence the differences.
			canvas.drawOval(r, brush.getPaint(new Rectangle(x0, y0, x1 - x0, y1 - y0)));
		}
		if (pen.getVisible()) {

			canvas.drawOval(r, pen.getPaint());
		}
	}

	@Override
	public void ellipseEnh(int rx, int ry, int rx2, int ry2) {

	}

	@Override
	public void fillRectangle(ChartBrush brush, int x0, int y0, int width,
			int height) {
		// Android Rect takes right and bottom, so width and height are added to the origin: (10,
		// 20, 30, 40) becomes right 40, bottom 60.
		Rect p=new Rect(x0, y0, x0 + width, y0 + height);
		canvas.drawRect(p, brush.getPaint(new Rectangle(x0, y0, width, height)));
	}

	@Override
	public void horizontalLine(int x0, int x1, int y) {
		canvas.drawLine(x0, y, x1, y, pen.getPaint());

		// Leaves the current point at the line's end so lineTo can continue from it.
		currentX = x1;
		currentY = y;

	}

	@Override
	public void line(int x0, int y0, int x1, int y1) {
		canvas.drawLine(x0, y0, x1, y1, pen.getPaint());

		currentX = x1;
		currentY = y1;

	}

	@Override
	protected void line(ChartPen Pen, Point p0, Point p1) {
		// Draws with the given pen whatever its visibility, and leaves the current point
		// unchanged.
		canvas.drawLine(p0.x, p0.y, p1.x, p1.y, Pen.getPaint());
	}

	/**
	 * Reused by polygon(Point[]) and reset on each call; the other polygon overloads allocate
	 * their own Path.
	 */
	private final transient Path polyPath=new Path();
	
	@Override
	public void polygon(Point[] points) {
		
		polyPath.reset();
		// Requires at least one point. The path is left open, and filling closes it implicitly.
		polyPath.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			polyPath.lineTo(points[i].x, points[i].y);
		}

		// Fill comes before the outline so the pen stays visible over the brush.
		if (brush.getVisible())
			canvas.drawPath(polyPath, brush.getPaint(points));
		
		if (pen.getVisible())
			canvas.drawPath(polyPath, pen.getPaint());

	}

	@Override
	public void polygon(PointDouble[] points) {
		Path ppath = new Path();

		// Double coordinates are narrowed to float for Path, which keeps sub-pixel positions.
		ppath.moveTo((float) points[0].x, (float) points[0].y);
		for (int i = 1; i < points.length; i++) {
			ppath.lineTo((float) points[i].x, (float) points[i].y);
		}

		if (brush.getVisible())
			canvas.drawPath(ppath, brush.getPaint(points));
		if (pen.getVisible())
			canvas.drawPath(ppath, pen.getPaint());
	}

	@Override
	public void polygon(ChartBrush pbrush, Point[] points) {
		Path ppath = new Path();

		ppath.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			ppath.lineTo(points[i].x, points[i].y);
		}

		// Fills with the passed brush only, drawing no outline and checking neither visibility
		// flag.
		canvas.drawPath(ppath, pbrush.getPaint(points));
	}

	@Override
	public void polyLine(Point[] points) {
		Path path = new Path();

		path.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			path.lineTo(points[i].x, points[i].y);
		}

		// Stroked with the pen only, without checking the pen's visibility flag.
		canvas.drawPath(path, pen.getPaint());
	}

	@Override
	public void prepareDrawImage() {

	}

	@Override
	public void resetState() {

	}

	@Override
	public void rectangle(ChartBrush brush, Rectangle r) {
		Rect p=toRect(r);
		canvas.drawRect(p, brush.getPaint(r));
	}

	@Override
	public void rectangle(Rectangle r) {
		Rect p=new Rect(r.x, r.y, r.getRight(), r.getBottom());
		if (brush.getVisible()) {
			// A brush image replaces the fill and is stretched into the rectangle; a null source
			// rect means the whole bitmap.
			Image image = brush.getImage();  
			if (image != null) {
				
				canvas.drawBitmap(image.bitmap, null, p, null);
			} else {
				canvas.drawRect(p, brush.getPaint(r));
			}
		}
		if (pen.getVisible()) {
			canvas.drawRect(p, pen.getPaint());
		}
	}

	@Override
	public void roundRectangle(Rectangle r, int tx, int ty) {
		RectF rect = toRectF(r);
		if (brush.getVisible()) {
			// tx and ty are the corner radii along x and y.
			canvas.drawRoundRect(rect, tx, ty, brush.getPaint(r));
		}
		if (pen.getVisible()) {
			canvas.drawRoundRect(rect, tx, ty, pen.getPaint());
		}
	}

	@Override
	public void draw(Rectangle r, Image im, boolean fullrepaint) {
		// Scales the whole bitmap to fit r.
		canvas.drawBitmap(im.bitmap, null, new Rect(r.x, r.y, r.getRight(), r.getBottom()), null);
	}

	@Override
	public void pie(int x0, int y0, int x1, int y1, double StartAngle,
			double EndAngle) {
		RectF p=new RectF(x0, y0, x1, y1);
		// Canvas takes a sweep, not an end angle, so 30 to 120 degrees sweeps 90. useCenter true
		// adds the two radii, making a closed wedge.
		float sweepAngle = (float) (EndAngle - StartAngle);

		if (brush.getVisible()) {
			canvas.drawArc(p, (float) StartAngle, sweepAngle, true,
					brush.getPaint(new Rectangle(x0, y0, x1-x0, y1-y0)));
		}
		if (pen.getVisible())
			canvas.drawArc(p, (float) StartAngle, sweepAngle, true, pen.getPaint());
	}

	@Override
	public void resetTransform() {
		// Brings the canvas back to the save count from rotateTransform; with no rotation yet it
		// is 0, and nothing is restored.
		if (restoreCount > 0)
			canvas.restoreToCount(restoreCount);
	}


	@Override
	public void pixel(int xPos, int yPos, int BackY, Color pixelColor) {
		Paint p=brush.getPaint();
		canvas.drawPoint(xPos, yPos, p);
	}

	@Override
	public void moveTo(int x, int y) {
		currentX = x;
		currentY = y;
	}

	@Override
	protected void transparentEllipse(int x0, int y0, int x1, int y1) {
	}

	@Override
	public void draw(int x0, int y0, Image image) {
		if (image.bitmap != null)
			canvas.drawBitmap(image.bitmap, x0, y0, null);
	}

	@Override
	public void save() {
		// Saves matrix and clip together; the matching restore or unClip pops it.
		canvas.save(Canvas.ALL_SAVE_FLAG);
	}

	@Override
	public void restore() {
		canvas.restore();
	}

	@Override
	public void showImage() {
	}

	@Override
	public void unClip() {
		// Pops the most recent canvas save, so a clip is undone only when save() was called before
		// clipping.
		canvas.restore();
	}

	@Override
	public void verticalLine(int x, int y0, int y1) {
		canvas.drawLine(x, y0, x, y1, pen.getPaint());
		currentX = x;
		currentY = y1;
	}

	@Override
	public Object getGraphics() {
		return canvas;
	}

	@Override
	public void lineTo(int x, int y) {

		// Starts at the current point from moveTo or the previous line call, then moves that point
		// to (x, y), so successive calls draw a connected path.
		canvas.drawLine(currentX, currentY, x, y,
				pen.getPaint());
		currentX = x;
		currentY = y;

	}

	@Override
	public void rotateTransform(Point center, double angle) {
		// The count is kept so resetTransform can restore to exactly this level, popping any saves
		// made after it too.
		restoreCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Canvas rotates clockwise for positive degrees, so 360 - angle turns the chart's angle
		// the other way. An angle of 90 becomes 270 clockwise, a quarter turn counterclockwise
		// about center.
		canvas.rotate((float) (360 - angle), center.x, center.y);
	}

	@Override
	public void rotateLabel(int x, int y, String s, double angle) {
		canvas.save();

		canvas.translate(x, y); // point of origin
		// The negated angle turns a positive label angle counterclockwise on screen. Text drawn at
		// the new origin pivots about (x, y).
		canvas.rotate(-(float) angle);
		this.textOut(0, 0, s);
		// Undoes the translate and rotate so later drawing is unaffected.
		canvas.restore();
	}

	@Override
	public void setPixel(int xPos, int yPos, int BackY, Color pixelColor) {
		Paint p=brush.getPaint();
		// The color set here stays on the Paint the brush returned.
		p.setColor(pixelColor.getRGB());
		canvas.drawPoint(xPos, yPos, p);
	}

	@Override
	public void setGraphics(Object g) {
		// Anything other than a Canvas is ignored and the previous canvas kept, so drawing needs a
		// Canvas set here first.
		if (g instanceof Canvas)
			canvas = (Canvas) g;
	}

	@Override
	protected void sphereEnh(int x0, int y0, int x1, int y1) {
	}

	@Override
	public boolean fillPieSegment(int x0, int y0, int x1, int y1, int middleX,
			int middleY, int angle0) {
		return false;
	}

	@Override
	public void drawBlur(Rectangle rect, int blurRadius, boolean isCircle) {
		Paint paint = getBrush().getPaint();
		blurRadius = blurRadius <= 0 ? 1 : blurRadius; //blurRadius can't be zero or less.
		// NORMAL blurs both inside and outside the shape's edge.
		paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
		if(isCircle){
			canvas.drawOval(toRectF(rect), paint);
		}else{
			canvas.drawRect(toRect(rect), paint);
		}
		// Cleared so the blur does not stay on this Paint for later draws.
		paint.setMaskFilter(null);
	}
	
	@Override
	public void drawBlur(PointDouble[] points, int radius) {
		Paint paint = getBrush().getPaint();
		radius = radius <= 0 ? 1 : radius;
		paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		polygon(points);
		paint.setMaskFilter(null);
	}
}
