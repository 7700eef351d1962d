/*
 * Ties an action to a rectangle on a page, given in page coordinates and shifted right by an
 * offset such as the first page's width in a two-page spread. draw paints the shifted area as a
 * half-transparent tint of the link's color with a white outline. hit runs the action when a point
 * in real coordinates falls inside it. createLinkIcon builds an icon for audio and video links
 * from a cached image.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.action.Action;

/**
 * This class specifies certain area on the page which will trigger some action
 * (link).
 */

public class LinkActivator {
	private final String LOG_TAG = this.getClass().getName().toString();
	private RectF rect;
	private Action action;
	private Link link;
	private int color;
	/**
	 * Horizontal offset added to both rect edges for drawing, hit tests and icons; 0 for a single
	 * page.
	 */
	private int right;

	public LinkActivator(Action action, Link link, RectF rect) {
		this.action = action;
		this.link = link;
		this.rect = rect;
		int linkColor = link.getColor();
		// Alpha 0x7F replaces the link's own alpha, so the fill is about half transparent.
		this.color = Color.argb(0x7F, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
		this.right = 0;
	}
	
	public LinkActivator(Action action, Link link, RectF rect, int right) {
		this.action = action;
		this.link = link;
		this.rect = rect;
		int linkColor = link.getColor();
		this.color = Color.argb(0x7F, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
		this.right = right;
	}
	
	public void draw(Canvas canvas, Scaler scaler, boolean drawIcon) {
		RectF shiftRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
		// Only areas that lie fully inside the scaler's visible real rectangle are drawn; an area
		// partly off screen is skipped.
		if (scaler.getRealRect().contains(shiftRect)) {
			Paint paint = new Paint();
			paint.setColor(color);
			Rect drawRect = scaler.getScreenRect(shiftRect);
			canvas.drawRect(drawRect, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			canvas.drawRoundRect(new RectF(drawRect), 2, 2, paint);
		}
	}
	
	public boolean hit(float hitX, float hitY) {
		RectF realRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
		// E.g. a rect spanning 100..200 with offset 768 is hit for real x from 868 to 968.
		boolean isHit = realRect.contains(hitX, hitY);
		if (isHit && action != null)
			action.action();
		// Returns true on a hit even when no action is attached.
		return isHit;
	}
	
	public LinkIcon createLinkIcon() {
		LinkIcon result = null;
		// for AUDIO it's icon image
		String url = null;
		if (   link.getType() == 5
		    || link.getType() == 2) {
			if (link.getType() == 5)
				url = ((AudioLink)link).getSmallIconUrl();
			else
				if (link.getType() == 2)
					url = ((VideoMP4Link)link).getSmallIconUrl();
			// An empty URL is treated as none, which gives an icon with a null bitmap.
			if (url == null || url.equals(""))
					url = null;
			else
				url = Config.formAbsoluteUrl(link.getIssueId(), url);
			Bitmap bmp = createIconBitmap(url);
			result = new LinkIcon(rect, bmp, right);
		} 
		
		return result;
	}
	
	public Link getLink() {
		return this.link;
	}
	
	public Action getAction() {
		return this.action;
	}
	
	public int getOffset() {
		return this.right;
	}
	
	private Bitmap createIconBitmap(String url) 
	{
		Bitmap result = null;
    	// if source file is cached, so we take it from the cache
		if(   null != url
		   && !url.equals("")) 
		{
			GalteRoApplication app = GalteRoApplication.getInstance();            				
			FileCache pfc = app.getFileCacheInstance();
			FileCache.CachedFileInfo cfi = pfc.checkFile(url);
			if(cfi != null)
				result = BitmapFactory.decodeFile(cfi.getFileName());
		}
		return result;
	}
}
