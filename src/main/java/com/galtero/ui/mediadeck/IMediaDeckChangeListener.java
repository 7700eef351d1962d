package com.galtero.ui.mediadeck;

import android.widget.LinearLayout;

/**
 * Whatever shows its views in a media deck hears through this about the deck's changes.
 */
public interface IMediaDeckChangeListener {
	/**
	 * The views must move to the given content container.
	 */
	void changeContent(LinearLayout content);

	/**
	 * The deck entered (true) or left (false) full screen.
	 */
	void changeScreen(boolean isFullScreen);

	/**
	 * The deck closes or gets new content: stop and release what was shown.
	 */
	void closeMediaDeck();
}
