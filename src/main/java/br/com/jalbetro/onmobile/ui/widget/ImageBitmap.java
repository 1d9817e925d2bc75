/*
 * Holds one bitmap, possibly null, and gives its pixel size, reading a missing bitmap as zero by
 * zero.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.graphics.Bitmap;

/**
 * The decoded bitmap shown by an ImageViewTouchBase.
 */
public class ImageBitmap {

	private final Bitmap bitmap;

	public ImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		// A zero size makes ImageViewTouchBase keep the max zoom at 1 and skip fitting the image
		// to the view.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}
}
