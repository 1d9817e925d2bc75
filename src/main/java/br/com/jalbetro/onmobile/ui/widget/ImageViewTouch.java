/*
 * Adds pinch zoom, stepped double-tap zoom, panning and flinging to ImageViewTouchBase.
 * onTouchEvent feeds each event to the scale detector and, only while no pinch runs, to the
 * gesture detector, and animates any scale below 1 back to 1 on finger lift. The scale field holds
 * the zoom that pinches multiply from; zoomDirection and zoomStep drive the double-tap cycle.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * ImageViewTouch.
 *
 * Listen to multi-touch events and analyze the user's action. If the user is
 * panning, we send the message to our parent class. If the user is zooming, we
 * handle the message here.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	protected ScaleGestureDetector scaleDetector;
	protected GestureDetector gestureDetector;
	protected float scale;
	protected GestureListener gestureListener;
	protected ScaleListener scaleListener;

	protected int zoomDirection; // 1 - In, -1 out
	/**
	 * A third of getMaxZoom, set in setImage; 0 until an image is set.
	 */
	protected float zoomStep;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init() {
		super.init();
		ViewConfiguration.getTouchSlop();
		gestureListener = new GestureListener();
		scaleListener = new ScaleListener();

		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		gestureDetector = new GestureDetector(getContext(), gestureListener,
				null, true);

		scale = 1;
		
		zoomDirection = 1;
	}

	/**
	 * E.g. maxZoom 3 makes zoomStep 1: from 1 the test 1+2<=3 passes and 2 is returned; from 2,
	 * 2+2>3 so it jumps to 3 and flips direction; the next call returns 1 and flips back.
	 */
	protected float nextZoomStep(float scale, float maxZoom) {
		float s = scale;
		if(zoomDirection == 1) {
			if(s + 2 * zoomStep <= maxZoom) {
				// Zoom In
				s += zoomStep;
			} else {
				// Inverter
				s = maxZoom;
				zoomDirection = -1;
			}
		} else {
			// Zoom Out
			// Voltar ao tamanho inicial
			s = 1;
			zoomDirection = 1;
		}
		
		return s;
	}
	
	/**
	 * The gesture listener, used for handling simple gestures such as double
	 * touches, scrolls, and flings.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
	        float s = getScale();
	        
	        s = nextZoomStep(s, getMaxZoom());
			// Clamped to 0.9..maxZoom and stored as the pinch base, then animated around the tap
			// point.
			s = Math.min(getMaxZoom(), Math.max(s, 0.9f));
			scale = s;
			
			animateZoomTo(s, e.getX(), e.getY(), 200.0f);
			invalidate();
			
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
				return false;
			}

			if (scaleDetector.isInProgress()) {
				return false;
			}

			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();

			// Fast flings, above 800 on either axis, scroll by half the drag, e.g. a 300-pixel
			// drag moves 150.
			if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
				scrollBy(diffX / 2, diffY / 2, 300);
				invalidate();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			if (e1 == null || e2 == null)
				return false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			if (scaleDetector.isInProgress())
				return false;
			// At exactly scale 1 nothing pans; panBy gets negated distances because onScroll
			// reports the previous position minus the current one.
			if (getScale() == 1f)
				return false;

			panBy(-distanceX, -distanceY);
			invalidate();

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * The scale listener, used for handling multi-finger scale gestures.
	 */
	class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float span = detector.getCurrentSpan() - detector.getPreviousSpan();
			// Multiplies the stored scale by this frame's factor, e.g. 2 times 1.1 gives 2.2,
			// clamped to 0.9..maxZoom.
			float targetScale = scale * detector.getScaleFactor();
			targetScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));
			zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
			ImageViewTouch.this.scale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));
			// After a pinch the next double tap zooms in again.
			ImageViewTouch.this.zoomDirection = 1;
			invalidate();
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			if (getScale() < 1f) {
				animateZoomTo(1f, 50);
			}
			break;
		}
		// Always true, so this view consumes every touch sequence.
		return true;
	}

	@Override
	public void setImage(final ImageBitmap bitmap, final boolean reset) {
		super.setImage(bitmap, reset);
		zoomStep = (getMaxZoom() / 3f);
	}

	@Override
	protected void setScale(float scale) {
		super.setScale(scale);
		// During a pinch onScale owns scale, so other scale changes update it only when no pinch
		// runs.
		if (!scaleDetector.isInProgress()) {
			this.scale = scale;
		}
	}
}
