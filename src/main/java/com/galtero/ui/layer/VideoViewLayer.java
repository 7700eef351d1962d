/*
 * Accepts only non-pop-up links of type 2. Each accepted link adds its page area to both rect
 * lists, shifted for a spread's second page, and adds a VideoViewAutoPlay child.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.RectF;

import com.galtero.structure.links.Link;

/**
 * Zoomable layer of videos played in place (video links that are not pop-ups).
 */
public class VideoViewLayer extends LayerViewZoom {

	public VideoViewLayer(Context context) {
		super(context);
	}

	@Override
	public void addView(Link link) {
		if (link.getType() != 2 || link.isPopup()) {
			return;
		}
		// Links of the second page of a spread lie one page width to the right.
		float shift = doublePage > 1 ? largePageWidth * (doublePage - 1) : 0;
		arrRectsInitial.add(new RectangleHelper(link.getX1() + shift, link.getY1(), link.getX2() + shift, link.getY2()));
		arrRectsTemporary.add(new RectF(link.getX1() + shift, link.getY1(), link.getX2() + shift, link.getY2()));
		// The player gets the link unchanged; only the rect lists carry the spread shift.
		addView(new VideoViewAutoPlay(getContext(), link));
	}
}
