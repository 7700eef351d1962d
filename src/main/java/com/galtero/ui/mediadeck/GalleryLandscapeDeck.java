/*
 * Uses the two-deck layout, with the left half panel serving as halfScreenPanel and the right one
 * kept apart. setDeckAppearsFromLeft chooses the side, its layout rules and its animations, and
 * showPanels then shows exactly one of the three panels.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cydador.landscapearchitectbusiness.R;

/**
 * Media deck over one page of a landscape spread (layout landscape_twodecks). A link on the right
 * page opens it over the left page and the other way round; each side has its own button panel.
 */
public class GalleryLandscapeDeck extends MediaDeck {
	// Set from init() inside the super constructor, so neither field has an initializer.
	private View rightSidePanel;
	/**
	 * False until the first setDeckAppearsFromLeft, so a deck never placed shows the right-side
	 * panel.
	 */
	private boolean fromLeft;

	public GalleryLandscapeDeck(Context context) {
		super(context);
	}

	public GalleryLandscapeDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init() {
		inflateDeck(R.layout.landscape_twodecks, R.id.mdl2_halfscreen_panel_left, R.id.mdl2_fullscreen_panel,
				R.id.mdl2_title, R.id.mdl2_content);
		rightSidePanel = findViewById(R.id.mdl2_halfscreen_panel_right);
		bindButtons(closeListener, R.id.mdl2_left_closeButton, R.id.mdl2_right_closeButton, R.id.mdl2f_closeButton);
		bindButtons(fullScreenListener, R.id.mdl2_left_fullScreenButton, R.id.mdl2_right_fullScreenButton);
		bindButtons(halfScreenListener, R.id.mdl2f_media_deck_down);
		// All three browser buttons are recorded, so setAction shows or hides them together.
		bindButtons(browserListener, R.id.mdlr_media_deck_in_browser, R.id.mdll_media_deck_in_browser,
				R.id.mdl2f_media_deck_in_browser);
	}

	/**
	 * Places the deck at the left or right edge of its RelativeLayout parent, with the panel and
	 * slide animation of that side. Called before the host shows the deck.
	 */
	public void setDeckAppearsFromLeft(boolean fromLeft) {
		this.fromLeft = fromLeft;
		// The deck must already have RelativeLayout.LayoutParams, from a RelativeLayout parent, or
		// this cast fails.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		// Both rules are set every time, with 0 turning one off, so switching sides never leaves
		// both edges aligned.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, fromLeft ? RelativeLayout.TRUE : 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, fromLeft ? 0 : RelativeLayout.TRUE);
		setLayoutParams(lp);
		showAnimation = AnimationUtils.loadAnimation(getContext(), fromLeft ? R.anim.xslide_in2 : R.anim.xslide_in);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), fromLeft ? R.anim.xslide_out2 : R.anim.xslide_out);
		showPanels();
	}

	public boolean isDeckAppearsFromLeftSide() {
		return fromLeft;
	}

	@Override
	protected void showPanels() {
		// Half screen from the left shows only the left panel; full screen shows only the full
		// panel, whatever the side.
		halfScreenPanel.setVisibility(!isFullScreen && fromLeft ? VISIBLE : GONE);
		rightSidePanel.setVisibility(!isFullScreen && !fromLeft ? VISIBLE : GONE);
		fullScreenPanel.setVisibility(isFullScreen ? VISIBLE : GONE);
	}
}
