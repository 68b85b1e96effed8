/*
 * Shades everything outside a centred square and outlines the square in white. The square's side
 * is the view width minus twice the horizontal padding, the same formula ClipZoomImageView.clip()
 * uses to cut its bitmap, so both views need the same padding for the hole to match what is cut.
 */
package com.pet.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Shades what lies outside the centred square that a crop keeps, and draws the square's border.
 */
public class ClipImageBorderView extends View {

	private int mHorizontalPadding;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ClipImageBorderView(Context context) {
		super(context);
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int side = width - 2 * mHorizontalPadding;
		// Example: width 720 and padding 40 give a side of 640; with height 1000 the square starts
		// at top 180 and ends at 820.
		int top = (getHeight() - side) / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xAA000000);
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, top + side, width, getHeight(), mPaint);
		// The side strips run only from top to top + side, so the corners already covered by the
		// top and bottom bands are not darkened twice.
		canvas.drawRect(0, top, mHorizontalPadding, top + side, mPaint);
		canvas.drawRect(width - mHorizontalPadding, top, width, top + side, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStrokeWidth(2);
		canvas.drawRect(mHorizontalPadding, top, width - mHorizontalPadding, top + side, mPaint);
	}
}
