package br.com.jalbetro.onmobile.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets it be zoomed and panned. The scale is
 * relative to the fitted image: 1 shows the whole image, 2 shows it twice as large.
 */
public class ImageViewTouchBase extends ImageView {

	// Fits the image in the view; the user's zoom and pan go on top of it.
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];

	protected ImageBitmap image;
	protected float maxZoom = 1f;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setImage(ImageBitmap bitmap, boolean reset) {
		image = bitmap;
		setImageBitmap(bitmap == null ? null : bitmap.getBitmap());
		if (reset) {
			suppMatrix.reset();
		}
		maxZoom = computeMaxZoom();
		updateBaseMatrix();
		setScale(getScale());
	}

	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Hook called whenever the scale changes.
	 */
	protected void setScale(float scale) {
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > maxZoom) {
			scale = maxZoom;
		}
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
		setScale(getScale());
	}

	public void animateZoomTo(float scale, float durationMs) {
		animateZoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	public void animateZoomTo(float scale, final float centerX, final float centerY, float durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
		animator.setDuration((long) durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				zoomTo((Float) animation.getAnimatedValue(), centerX, centerY);
			}
		});
		animator.start();
	}

	public void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Pans by (dx, dy) over durationMs, slowing down towards the end.
	 */
	public void scrollBy(final float dx, final float dy, float durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration((long) durationMs);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float done = 0f;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				panBy(dx * (fraction - done), dy * (fraction - done));
				done = fraction;
			}
		});
		animator.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * Up to twice the image's own pixel size, and never less than 3.
	 */
	private float computeMaxZoom() {
		if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
			return 1f;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float viewWidth = getWidth() > 0 ? getWidth() : metrics.widthPixels;
		float viewHeight = getHeight() > 0 ? getHeight() : metrics.heightPixels;
		float pixelScale = Math.max(image.getWidth() / viewWidth, image.getHeight() / viewHeight);
		return Math.max(3f, pixelScale * 2f);
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		if (image != null && image.getWidth() > 0 && getWidth() > 0 && getHeight() > 0) {
			float w = image.getWidth();
			float h = image.getHeight();
			float fit = Math.min(getWidth() / w, getHeight() / h);
			baseMatrix.postScale(fit, fit);
			baseMatrix.postTranslate((getWidth() - w * fit) / 2f, (getHeight() - h * fit) / 2f);
			center();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Keeps the image on screen: centred on an axis where it is smaller than the view, otherwise
	 * with no gap at either edge.
	 */
	protected void center() {
		if (image == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());
		getImageViewMatrix().mapRect(rect);
		suppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
				offset(rect.top, rect.bottom, getHeight()));
	}

	private static float offset(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0f;
	}
}
