/*
 * Holds a Flash overlay placed on a page. getDefaultAction returns null, so taps do nothing, and
 * keepOriginalSize is its one extra setting, copied along with the base fields.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * Flash overlay shown over the page; it takes no taps.
 */
public class SWFLink extends Link {
	/**
	 * Stays false until set.
	 */
	private boolean keepOriginalSize;

	public SWFLink(int issueId, int pageId) {
		super(issueId, pageId, 7);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		SWFLink ret = new SWFLink(-1, -1);
		copyBaseFields(ret);
		ret.keepOriginalSize = keepOriginalSize;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		return null;
	}

	public boolean isKeepOriginalSize() {
		return keepOriginalSize;
	}

	public void setKeepOriginalSize(boolean keepOriginalSize) {
		this.keepOriginalSize = keepOriginalSize;
	}
}
