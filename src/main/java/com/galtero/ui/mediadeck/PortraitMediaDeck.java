/*
 * Portrait variant of MediaDeck: both constructors pass straight to the superclass, and its init()
 * override hands all setup to initPortrait().
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Media deck along the bottom of a portrait screen (layout portrait_mediadeck).
 */
public class PortraitMediaDeck extends MediaDeck {

	public PortraitMediaDeck(Context context) {
		super(context);
	}

	public PortraitMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init() {
		initPortrait();
	}
}
