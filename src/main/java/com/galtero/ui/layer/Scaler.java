/*
 * init computes the scale and centring offsets once, and every get method uses them. The view size
 * is fixed at construction.
 */
package com.galtero.ui.layer;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps a real (page) rect onto a view of iWidth x iHeight pixels, fitted whole and centred, and
 * back. Until both have a size the scale is 0.
 */
public class Scaler {
	private int iWidth;
	private int iHeight;
	private RectF real = new RectF();
	private float scale;
	private float dx;
	private float dy;

	public Scaler(int viewWidth, int viewHeight) {
		iWidth = viewWidth;
		iHeight = viewHeight;
	}

	public void init(RectF real) {
		this.real.set(real);
		if (iWidth <= 0 || iHeight <= 0 || real.width() <= 0 || real.height() <= 0) {
			scale = 0;
		} else {
			// For a 1000x500 view over real 0,0,2000,2000, scale is min(0.5, 0.25) = 0.25, dx is
			// (1000 - 500) / 2 = 250 and dy is 0.
			scale = Math.min(iWidth / real.width(), iHeight / real.height());
		}
		dx = (iWidth - real.width() * scale) / 2;
		dy = (iHeight - real.height() * scale) / 2;
	}

	public void init(float left, float top, float right, float bottom) {
		init(new RectF(left, top, right, bottom));
	}

	public int getScreenX(float x) {
		// In that example, x 2000 maps to 250 + 2000 * 0.25 = 750, and getRealX(750) gives 2000
		// back.
		return Math.round(dx + (x - real.left) * scale);
	}

	public int getScreenY(float y) {
		return Math.round(dy + (y - real.top) * scale);
	}

	public float getRealX(float screenX) {
		// With scale 0, every screen point maps to the real rect's top-left corner instead of
		// dividing by zero.
		return scale == 0 ? real.left : real.left + (screenX - dx) / scale;
	}

	public float getRealY(float screenY) {
		return scale == 0 ? real.top : real.top + (screenY - dy) / scale;
	}

	public Rect getScreenRect(RectF r) {
		return new Rect(getScreenX(r.left), getScreenY(r.top), getScreenX(r.right), getScreenY(r.bottom));
	}

	public Rect getScreenRect(Rect r) {
		return getScreenRect(new RectF(r));
	}

	/**
	 * @return the real area shown
	 */
	public RectF getRealRect() {
		// Returns the internal rect, not a copy.
		return real;
	}

	public int getiWidth() {
		return iWidth;
	}

	public int getiHeight() {
		return iHeight;
	}

	public float getScale() {
		return scale;
	}
}
