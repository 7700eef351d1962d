/*
 * Holds an HTML overlay: url points at the remote page and resourseUrl at the downloaded copy.
 * getDefaultAction returns null, so a tap runs no action.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * HTML overlay shown over the page. url is the remote page, resourseUrl the downloaded copy.
 */
public class HTMLLink extends Link {
	private String resourseUrl;

	public HTMLLink(int issueId, int pageId) {
		super(issueId, pageId, 19);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		HTMLLink ret = new HTMLLink(-1, -1);
		copyBaseFields(ret);
		// Both addresses reach the copy: url through copyBaseFields and resourseUrl here.
		ret.resourseUrl = resourseUrl;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		return null;
	}

	public String getResourseUrl() {
		return resourseUrl;
	}

	public void setResourseUrl(String resourseUrl) {
		this.resourseUrl = resourseUrl;
	}
}
