/*
 * Always inflates the landscape panels and skips the display-shape test of MediaDeck.init, so the
 * layout is the same whatever the screen's proportions.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Media deck along the right side of a landscape screen (layout landscape_mediadeck).
 */
public class LandscapeMediaDeck extends MediaDeck {

	public LandscapeMediaDeck(Context context) {
		super(context);
	}

	public LandscapeMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init() {
		initLandscape();
	}
}
