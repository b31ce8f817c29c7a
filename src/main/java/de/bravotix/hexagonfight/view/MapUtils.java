package de.bravotix.hexagonfight.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * class with some tools to calculate map, map postion
 *
 */
public class MapUtils {

	/**
	 * Keeps the focus point fixed: zooming from 1 to 2 with focus 100 and tx 0 gives dx -100.
	 */
	public static float[] centerOnZoom(float newScale, float oldScale, float focuseX, float focuseY,
			float tx, float ty) {
		float scale = (newScale / oldScale) - 1.0f;
		float dx = tx - ((focuseX - tx) * scale);
		float dy = ty - ((focuseY - ty) * scale);
		return new float[]{dx, dy};
	}

	public static Path getCellPath(float startPosDelta, int j, int i, float xlen, float ylen) {
		// Cells sit 2*xlen apart per column and 1.5*ylen apart per row; even rows shift right by
		// xlen.
		float startx = startPosDelta + (xlen * 2) * i;
		float starty = startPosDelta + (ylen * 3 / 2) * j;
		if (j % 2 == 0)
			startx += xlen;

		float secondx = startx + xlen;
		float secondy = starty + (ylen / 2);
		Path path = new Path();
		path.moveTo(startx , starty); // top corner
		path.lineTo(secondx , secondy);
		path.lineTo(secondx , secondy + ylen);
		path.lineTo(startx , starty + (2 * ylen)  );
		path.lineTo(startx - xlen , secondy + ylen);
		path.lineTo(startx - xlen, starty + (ylen / 2));
        path.lineTo(startx , starty);
        path.close();
		return path;
	}

	/**
	 * calculate the position in selected map for given touch parameters
	 * @return row and column of the touched cell
	 */
	public static int[] getCellByTouch(float ylen, float xlen, float startPosDelta, float x, float y, float translateX, float translateY, float zoomFactor ) {
		float columnWidth = 2 * xlen;
		float rowHeight = ylen * 1.5f;
		// Undoes translation, then zoom; the (int) casts truncate toward zero, so positions just
		// before the origin also map to 0. Odd rows sit xlen left of even rows (see getCellPath).
		float xPos = (x - translateX) / zoomFactor;
		float yPos = (y - translateY) / zoomFactor;
		float localX = xPos - startPosDelta;
		float localY = yPos - startPosDelta;
		float j = localY / rowHeight;
		float i = ((int) j % 2 == 1 ? localX + xlen : localX) / columnWidth;

		return new int[]{(int) j ,(int) i};
	}

	/**
	 * method for drawing an strength symbol
	 *
	 * @param s                       The strength
	 * @param left                    Start X
	 * @param top                     Start Y
	 * @param right                   End X
	 * @param bottom                  End Y
	 * @param width                   Circle width
	 * @param height                  Circle height
	 * @param canvas                  Canvas
	 * @param attackPaint         Attack Paint
	 * @param defencePaint            Defence Paint
	 * @param linePaint               The line paint
	 * @param defenceLinePaint        Defence Line Paint
	 */
	public static void drawStrengthCircle(float s, float left, float top, float right, float bottom, float width, float height,
			Canvas canvas, Paint attackPaint, Paint defencePaint, Paint linePaint, Paint defenceLinePaint) {
		// validate parameters
		if ((canvas == null) || (attackPaint == null) || (defencePaint == null) || (linePaint == null) || (defenceLinePaint == null))
			return;

		RectF sector = new RectF(left, top, right, bottom);
		float dleft = left + (width / 5);
		float dtop = top + (height / 5);
		RectF arcDefence = new RectF(dleft, dtop, dleft + (3.0f * width / 5), dtop + (3.0f * height / 5));

		// Eight 45° segments, each trimmed by 7° at both ends, leave 31° arcs with 14° gaps.
		final int max = 8;
		float startTemp = -90.0f;
		float startEdge = 7;
		float sweepTemp = 360.0f / max;
		float sweepStrong = sweepTemp - (2 * startEdge);

		// Only s exactly 8 draws full rings; s 3 gives an outer arc of 121° and an inner arc of
		// -107°, drawn counter-clockwise.
		float attStart = (s == max) ? 0.0f : startTemp + startEdge - (sweepTemp / 2);
		float attAngle = (s == max) ? 360.0f : (sweepTemp * s) - (2 * startEdge);
		float defStart = (s == max) ? 0.0f : startTemp - (2 * startEdge) - (sweepTemp / 2);
		float defAngle = (s == max) ? 360.0f : (-1 * sweepTemp * s) + (4 * startEdge);

		canvas.drawArc(sector, attStart, attAngle, false, attackPaint);
		canvas.drawArc(arcDefence, defStart, defAngle, false, defencePaint);

		for (int i = 0; i < max; i++) {
			// Segment i starts at -105.5 + 45*i, so segment 0 spans -105.5..-74.5, centred on the
			// top at -90.
			float startAngle = startTemp + (((i * 2) + 1) * startEdge) + (i * sweepStrong) - (sweepTemp / 2);
			canvas.drawArc(sector, startAngle, sweepStrong, false, linePaint);
			canvas.drawArc(arcDefence, startAngle, sweepStrong, false, defenceLinePaint);
		}
	}
}
