/*
 * Interface through which actions reach the activity's media deck and ask it to show, optionally
 * sized.
 */
package com.galtero;

import com.galtero.ui.mediadeck.MediaDeck;

/**
 * An activity that hosts a media deck, so that actions can fill and show it.
 */
public interface IMediaDeckContainer {
	MediaDeck getDeck();

	void showMediaDeck();

	/**
	 * Shows the deck sized to screenSize, a fraction of the display.
	 */
	void showMediaDeck(float screenSize);
}
