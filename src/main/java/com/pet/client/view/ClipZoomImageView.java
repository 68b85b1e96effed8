/*
 * Shows a picture through its own matrix under the crop square and cuts that square out of it.
 * onLayout scales the drawable so that its shorter side fills the square and centres it, pinches
 * scale about the fingers' focus point, and one-finger drags move it. The pinch listener and the
 * drag code both change the one mMatrix and push it with setImageMatrix. The padding must be set
 * before layout, because onLayout and clip() both read it.
 */
package com.pet.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture that fingers move and pinch under the crop square; clip() gives what the square
 * holds.
 */
public class ClipZoomImageView extends ImageView {

	private int mHorizontalPadding;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	public ClipZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
	}

	/**
	 * Fits the picture's shorter side to the crop square, centred.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && getDrawable() != null) {
			int dw = getDrawable().getIntrinsicWidth();
			int dh = getDrawable().getIntrinsicHeight();
			float side = getWidth() - 2 * mHorizontalPadding;
			// The larger ratio makes the shorter side equal the square, so the picture covers it.
			// Example: a 640 square and a 1280x960 picture give 0.5 and 0.667; 0.667 yields
			// 853x640.
			float scale = Math.max(side / dw, side / dh);
			mMatrix.setScale(scale, scale);
			// The picture is centred in the whole view, which is where the crop square is centred
			// too.
			mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
			setImageMatrix(mMatrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// When one of two fingers lifts, the reference point moves to the finger that stays.
		// Without this, the next one-finger move would jump by the distance between the fingers.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
		}
		// Only a single pointer drags; during a two-finger pinch, only the scale detector moves
		// the picture.
		if (event.getPointerCount() == 1) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			// The point is also stored on the down event, so the first move is measured from where
			// the finger landed.
			mLastX = event.getX();
			mLastY = event.getY();
		}
		return true;
	}

	/**
	 * The square under the crop border, as a new bitmap.
	 */
	public Bitmap clip() {
		Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// The view is drawn exactly as it shows, with the matrix applied, into a bitmap of its own
		// size.
		draw(new Canvas(whole));
		int side = getWidth() - 2 * mHorizontalPadding;
		// The result is measured in view pixels, so its resolution follows the view's size and not
		// the source picture's.
		return Bitmap.createBitmap(whole, mHorizontalPadding, (getHeight() - side) / 2, side, side);
	}
}
