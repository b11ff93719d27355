/*
 * Paints one circle with its own Paint, filled or outlined by the given style, and falls back to
 * an outline when the style is null; setPaintColor changes the colour and redraws.
 */
package com.braratec.apps.finder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Ring extends View {
	private Paint mPaint;

	public Ring(Context context, Paint.Style style) {
		this(context, 0, style);
	}

	public Ring(Context context, int width, Paint.Style style) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		if (style == null)
			mPaint.setStyle(Paint.Style.STROKE);
		else
			mPaint.setStyle(style);
		mPaint.setStrokeWidth(1);
	}

	public Ring(Context context, int width, float strokeWidth, Paint.Style style) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		if (style == null)
			mPaint.setStyle(Paint.Style.STROKE);
		else
			mPaint.setStyle(style);
		mPaint.setStrokeWidth(strokeWidth);
	}

	public void setPaintColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius comes from the height alone, and the centre sits at (radius, radius). A view
		// 200 pixels high draws a circle of radius 100 at (100, 100), which touches the left edge
		// when the view is wider than it is high.
		int radius = getHeight() / 2;
		canvas.drawCircle(radius, radius, radius, mPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
