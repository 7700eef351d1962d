/*
 * Reuses the business reply card fields under type code 11; copy goes through copyTo, so the
 * result stays a CallbackLink.
 */
package com.galtero.structure.links;

/**
 * Custom callback link; it carries the same callback texts as a business reply card and has no tap action.
 */
public class CallbackLink extends BRCLink {

	public CallbackLink(int issueId, int pageId) {
		super(issueId, pageId, 11);
	}

	@Override
	public Link copy() {
		return copyTo(new CallbackLink(-1, -1));
	}
}
