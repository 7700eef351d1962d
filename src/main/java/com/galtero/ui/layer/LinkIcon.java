/*
 * Keeps a link's page area, an optional icon and an x offset. draw maps the shifted area through
 * the Scaler and sizes the icon with LinkView.resize.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The icon of a media link, drawn centred over the link's area.
 */
public class LinkIcon {
	private RectF rect;
	private Bitmap bmp;
	private int right;

	/**
	 * @param rect the link area in page coordinates
	 * @param bmp the icon, or null for none
	 * @param right horizontal offset of the area
	 */
	public LinkIcon(RectF rect, Bitmap bmp, int right) {
		this.rect = rect;
		this.bmp = bmp;
		this.right = right;
	}

	public void draw(Canvas canvas, Scaler scaler) {
		RectF shiftRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
		// contains needs the whole area inside the shown rect, so an icon whose area is only
		// partly visible is skipped.
		if (bmp == null || !scaler.getRealRect().contains(shiftRect)) {
			return;
		}
		Rect screenRect = scaler.getScreenRect(shiftRect);
		Bitmap drawBitmap = LinkView.resize(bmp, screenRect);
		// A screen rect from x 100 to 300 and a 50 px wide bitmap give a left edge of 200 - 25 =
		// 175.
		canvas.drawBitmap(drawBitmap, screenRect.exactCenterX() - drawBitmap.getWidth() / 2f,
				screenRect.exactCenterY() - drawBitmap.getHeight() / 2f, null);
	}
}
