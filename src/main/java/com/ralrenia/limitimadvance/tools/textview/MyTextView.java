/*
 * Draws the text first, then outlines the view with a rounded rectangle in the current text color,
 * so the frame follows any later color change.
 */
package com.ralrenia.limitimadvance.tools.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 职位行上的小标记（如“信使”）：文字外面画一个与文字同色的圆角框
 */
public class MyTextView extends TextView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke width is one density unit, e.g. 2 px at density 2. The rect is inset by half
		// of it so the centered stroke stays inside the view, and the corner radius is four stroke
		// widths, 8 px there.
		float stroke = getResources().getDisplayMetrics().density;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(stroke);
		borderPaint.setColor(getCurrentTextColor());
		rect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		canvas.drawRoundRect(rect, 4 * stroke, 4 * stroke, borderPaint);
	}
}
