/*
 * Draws one link as a child of the links layer. It reads its per-link state from the view tag and
 * maps the link's model rectangle to screen space through the parent's scaler. While the
 * background flag is on, it paints a translucent fill with a white frame, then a centred icon if
 * one was loaded. Nothing is drawn until the tag data is marked visible.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galtero.structure.links.Link;

public class LinkView extends View {

	private final String LOG_TAG = getClass().getName().toString();
	
	private Paint paint = new Paint();
	/**
	 * Reused on every draw; holds the link rectangle in model coordinates, shifted horizontally by
	 * the activator's offset.
	 */
	RectF targetRect = new RectF();
	
	public LinkView(Context context) {
		super(context);
	}
	
	public LinkView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public LinkView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		LinksLayerViewgroup parent = (LinksLayerViewgroup)getParent();
		Scaler scaler = parent.getScaler();

		LinkviewData data = (LinkviewData)getTag();
		if(data == null || !data.isVisible()) {
			return;
		}
		
		Link origin = data.getLinkActivator().getLink();
		int offsetX = data.getLinkActivator().getOffset();

		boolean isBorderAndBackgroundShows = data.isBackgroundShow();
		int color = data.getColor();

		targetRect.set(origin.getX1() + offsetX, origin.getY1(), origin.getX2() + offsetX, origin.getY2());

		// A link that lies only partly inside the scaler's real area is skipped entirely.
		if(scaler.getRealRect().contains(targetRect)) {

			Rect screenRect = scaler.getScreenRect(targetRect);
			// The parent lays this view out at the link's screen position, so the rectangle is
			// moved to the view's own origin before drawing.
			screenRect.offsetTo(0, 0);

			if(isBorderAndBackgroundShows) {
				paint.reset();
				paint.setColor(color);
				canvas.drawRect(screenRect, paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(2f);
				RectF roundFrame = new RectF(screenRect);

				canvas.drawRoundRect(roundFrame, 2f, 2f, paint);
			}

			Bitmap icon = data.getIcon();
			if(icon != null) {
				paint.reset();

				Bitmap drawBitmap = resize(icon, screenRect);

				float x = screenRect.exactCenterX() - drawBitmap.getWidth() / 2f;
				float y = screenRect.exactCenterY() - drawBitmap.getHeight() / 2f;
				canvas.drawBitmap(drawBitmap, x, y, paint);
			}
		}

	}
	
	/**
	 * Divides by the smaller of the two source-to-target ratios, so one side matches the target
	 * and the other is at least as large. For example, a 200x100 bitmap into 50x50 gives ratios 4
	 * and 2; dividing by 2 yields 100x50.
	 */
	public static Bitmap resize(Bitmap src,Rect destRect) {
 	  float	originalWidth = destRect.width(), originalHeight = destRect.height();
 	   float srcWidth = src.getWidth();
 	   float srcHeight = src.getHeight();

 	    float multWidth = srcWidth/originalWidth;
 	    float multHeight = srcHeight/originalHeight;

 	    float multBy = Math.min(multWidth, multHeight);

 	    srcWidth /= multBy;
 	    srcHeight /= multBy;

 	    return Bitmap.createScaledBitmap(src, (int)srcWidth, (int)srcHeight, true);
 	}
}
