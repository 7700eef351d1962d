/*
 * Base of the tap actions: the constructor stores the context and the optional link and records
 * the screen size class. Subclasses implement action() to do the work and can call
 * getParentMediaDeck when the host activity offers a deck.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.content.res.Configuration;

import com.galtero.IMediaDeckContainer;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.MediaDeck;

/**
 * What a tap on a link does.
 */
public abstract class Action {
	protected Context context;
	/** May be null for actions made without a link. */
	protected Link parentLink;
	/**
	 * The screen size class (Configuration.SCREENLAYOUT_SIZE_*), with extra large counted as large
	 * (3): on such screens media opens in the host's media deck.
	 */
	protected int screenType;
	/** True when the link lies on the right page of a spread. */
	protected boolean rightPageAction;

	public Action(Context context, Link parentLink) {
		this.context = context;
		this.parentLink = parentLink;
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// min folds extra large (4) into large (3): an extra large screen gives 3, a normal one 2,
		// and an undefined size stays 0.
		screenType = Math.min(size, Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public abstract void action();

	public void setRightPageActionFlag(boolean rightPageAction) {
		this.rightPageAction = rightPageAction;
	}

	/**
	 * @return the deck of the host activity, or null when the context hosts none
	 */
	protected MediaDeck getParentMediaDeck() {
		// A deck is found only when the context itself implements IMediaDeckContainer; any other
		// context yields null.
		if (context instanceof IMediaDeckContainer) {
			return ((IMediaDeckContainer) context).getDeck();
		}
		return null;
	}
}
