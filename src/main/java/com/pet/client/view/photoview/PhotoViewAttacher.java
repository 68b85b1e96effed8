/*
 * Keeps three matrices. base fits the drawable into the view, supp holds the user's zoom and pan,
 * and draw is base followed by supp. apply() rebuilds draw and sets it on the view after each
 * change. Touches go to a ScaleGestureDetector for pinches and a GestureDetector for taps, double
 * taps and drags, and these change only supp. update() rebuilds base from the view's current size
 * and drawable and clears supp, so it fits the picture only once the view has been laid out.
 */
package com.pet.client.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an image view zoomable: pinch to scale, drag to move, double tap to switch between fit
 * and twice that size; a single tap on the picture is reported with its place in it (0 to 1).
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	private final ImageView imageView;
	private final Matrix base = new Matrix();
	private final Matrix supp = new Matrix();
	private final Matrix draw = new Matrix();
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;
	private OnPhotoTapListener photoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		gestures = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = displayRect();
				// Taps outside the shown picture are not reported. Example: if the picture spans x
				// 100 to 900, a tap at 300 reports 0.25.
				if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
							(e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The scale is read from supp alone, so 1 means fitted; the 1.01 margin allows for
				// float drift. Above that, a double tap resets the zoom; otherwise it doubles the
				// current zoom about the tap point.
				float scale = currentScale() > 1.01f ? 1f / currentScale() : 2f;
				if (scale < 1f) {
					supp.reset();
				} else {
					supp.postScale(scale, scale, e.getX(), e.getY());
				}
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The detector passes the distance as previous minus current, so it is negated to
				// follow the finger.
				supp.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
		scaler = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				supp.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	/**
	 * Fits the view's current picture in it again, unzoomed; call it after each picture change.
	 */
	public void update() {
		base.reset();
		supp.reset();
		Drawable d = imageView.getDrawable();
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		// With a zero size, an unlaid view or a drawable with no intrinsic size, base stays the
		// identity and the picture draws at its own pixel size from the top left.
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	private float currentScale() {
		float[] v = new float[9];
		supp.getValues(v);
		// Only MSCALE_X is read. supp only ever gets uniform scales and translations, so x and y
		// scale stay equal.
		return v[Matrix.MSCALE_X];
	}

	private RectF displayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the drawable's bounds through the matrix now shown, giving the picture's place in
		// view coordinates.
		draw.mapRect(rect);
		return rect;
	}

	private void apply() {
		draw.set(base);
		// base is applied first, so supp works in view coordinates, which are where the gesture
		// focus points are given.
		draw.postConcat(supp);
		imageView.setImageMatrix(draw);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		// Every touch is claimed, so both detectors see each gesture from its down event.
		return true;
	}
}
