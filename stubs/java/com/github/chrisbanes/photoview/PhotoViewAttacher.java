// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview): makes an ImageView
// zoomable through its image matrix: pinch to scale, double tap to zoom in or back, drag to pan.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
	/**
	 * Fixed limits with no setters; PhotoView's defaults are 1, 1.75 and 3, and can be changed.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 4f;

	private ImageView mImageView;
	private boolean mZoomable = true;
	/** Fits the drawable into the view (like FIT_CENTER); the user's zoom is applied on top. */
	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDrawMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						float scale = getScale();
						if (scale * factor > MAX_SCALE) {
							factor = MAX_SCALE / scale;
						} else if (scale * factor < MIN_SCALE) {
							factor = MIN_SCALE / scale;
						}
						mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles only between MID_SCALE and MIN_SCALE; PhotoView steps
						// minimum, medium, maximum, then back to minimum.
						if (getScale() < MID_SCALE) {
							setScale(MID_SCALE, e.getX(), e.getY());
						} else {
							setScale(MIN_SCALE, e.getX(), e.getY());
						}
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						if (getScale() > MIN_SCALE) {
							// Pans without limits, while PhotoView stops panning at the image
							// edges.
							mSuppMatrix.postTranslate(-distanceX, -distanceY);
							applyMatrix();
						}
						return true;
					}
				});
		imageView.setOnTouchListener(this);
	}

	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (!zoomable) {
			mSuppMatrix.reset();
			if (mImageView.getScaleType() == ImageView.ScaleType.MATRIX) {
				applyMatrix();
			}
		}
	}

	/** The user's zoom: 1 is the fitted image. */
	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public void setScale(float scale, float focalX, float focalY) {
		// No range check here; PhotoView's setScale throws IllegalArgumentException for a scale
		// outside its minimum and maximum.
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focalX, focalY);
		if (scale <= MIN_SCALE) {
			mSuppMatrix.reset();
		}
		applyMatrix();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!mZoomable || mImageView.getDrawable() == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			updateBaseMatrix();
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/** Recomputes the fitted matrix for the current drawable, which may have changed since. */
	private void updateBaseMatrix() {
		Drawable d = mImageView.getDrawable();
		float viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}
}
