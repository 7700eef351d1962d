/*
 * Models a jump to another page. The target index comes from an explicit setPageNumber call or,
 * while the field is still -1, from parsing a "pagelink:N" url each time getPageNumber is called.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;

/**
 * Jump to another page of the issue. The target is the 0-based page index, carried in the url
 * as "pagelink:N" unless set explicitly.
 */
public class PageLink extends Link {
	private static final String URL_PREFIX = "pagelink:";
	private int pageNumber = -1;

	public PageLink(int issueId, int pageId) {
		super(issueId, pageId, 4);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		PageLink ret = new PageLink(-1, -1);
		copyBaseFields(ret);
		ret.pageNumber = pageNumber;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		GotoPageAction ret = new GotoPageAction(parent, this);
		// The target is fixed when the action is built; later setPageNumber calls on the link do
		// not reach an action that already exists.
		ret.setPageNumber(getPageNumber());
		return ret;
	}

	/**
	 * @return the 0-based target page index, or -1 when the url names none.
	 */
	public int getPageNumber() {
		// Any negative stored value falls back to the url: "pagelink: 12" gives 12 after trim,
		// "pagelink:x" gives -1, and setPageNumber(-1) brings back url parsing.
		if (pageNumber < 0 && url != null && url.startsWith(URL_PREFIX)) {
			try {
				return Integer.parseInt(url.substring(URL_PREFIX.length()).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
