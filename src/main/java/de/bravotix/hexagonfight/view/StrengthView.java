/*
 * A view that draws a strength symbol. setStrength stores the value and requests a redraw, and
 * onDraw insets the view's bounds and hands them with the four paints to
 * MapUtils.drawStrengthCircle. The paints start as default Paint objects until replaced through
 * the setters.
 */
package de.bravotix.hexagonfight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StrengthView extends View {

	private Paint linePaint = new Paint();
	private Paint defencePaint = new Paint();
	private Paint defenceLinePaint = new Paint();
	private Paint attackPaint = new Paint();
	private int strength = 0;

	public StrengthView(Context context) {
		super(context);
		this.cstorInit(context);
	}

	public StrengthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cstorInit(context);
	}

	public StrengthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.cstorInit(context);
	}

	private void cstorInit(Context context) {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}
	
	//GETTERS UND SETTERS
	public Paint getLinePaint() {
		return linePaint;
	}

	public void setLinePaint(Paint linePaint) {
		this.linePaint = linePaint;
	}

	public Paint getDefencePaint() {
		return defencePaint;
	}

	public void setDefencePaint(Paint defencePaint) {
		this.defencePaint = defencePaint;
	}

	public Paint getDefenceLinePaint() {
		return defenceLinePaint;
	}

	public void setDefenceLinePaint(Paint defenceLinePaint) {
		this.defenceLinePaint = defenceLinePaint;
	}

	public Paint getAttackPaint() {
		return attackPaint;
	}

	public void setAttackPaint(Paint attackPaint) {
		this.attackPaint = attackPaint;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
		// invalidate schedules onDraw so the new strength shows; the paint setters don't call it,
		// so a new paint appears only on the next redraw.
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		//save current canvas
		canvas.save();


		// Insets a tenth on each side: a 200x100 view gives left 20, top 10, right 180, bottom 90,
		// width 160, height 80. Top, right and bottom use integer division, so a height of 105
		// gives top 10 and bottom 94.
		float left = getWidth() / 10.0f;
		float top = getHeight() / 10;
		float right = getWidth() * 9 / 10;
		float bottom = getHeight() * 9 / 10;
		float width = right - left;
		float height = bottom - top;
		// The int strength becomes a float; at 8 drawStrengthCircle draws both arcs as full
		// circles, and it draws nothing if any paint is null.
		MapUtils.drawStrengthCircle(this.strength, left, top, right, bottom,
				width, height,
				canvas, attackPaint, defencePaint, linePaint, defenceLinePaint);

		//restore canvas
		canvas.restore();
	}
}
