/*
 * Accepts only non-pop-up links of type 17. Each accepted link adds its page area to both rect
 * lists, shifted for a spread's second page, and adds a SlideshowView child that is given this
 * layer.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.RectF;

import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.SlideshowView;

/**
 * Zoomable layer of slideshows shown in place (slideshow links that are not pop-ups).
 */
public class SlideOverlayLayer extends LayerViewZoom {

	public SlideOverlayLayer(Context context) {
		super(context);
	}

	@Override
	public void addView(Link link) {
		if (link.getType() != 17 || link.isPopup()) {
			return;
		}
		// Links of the second page of a spread lie one page width to the right.
		float shift = doublePage > 1 ? largePageWidth * (doublePage - 1) : 0;
		arrRectsInitial.add(new RectangleHelper(link.getX1() + shift, link.getY1(), link.getX2() + shift, link.getY2()));
		arrRectsTemporary.add(new RectF(link.getX1() + shift, link.getY1(), link.getX2() + shift, link.getY2()));
		// The cast requires every non-pop-up type 17 link to be a CarouselLink; any other class
		// throws ClassCastException.
		addView(new SlideshowView(getContext(), (CarouselLink) link, false, this));
	}
}
