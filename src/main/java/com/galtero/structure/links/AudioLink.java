/*
 * A link with type code 5 that also holds a small icon URL. Its default action is an
 * AudioLinkAction built from the link and given its url, while action itself does nothing.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.AudioLinkAction;

public class AudioLink extends Link {
	private String iconUrl;
	public AudioLink(int issueId, int pageId) {
		super(issueId, pageId, 5);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		// The -1 ids are overwritten by copyBaseFields, after which the icon URL is carried over.
		AudioLink ret = new AudioLink(-1, -1);
		copyBaseFields(ret);
		ret.iconUrl = this.iconUrl;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		AudioLinkAction ret = new AudioLinkAction(parent, this);
		ret.setUrl(url);
		return ret;
	}

	/**
	 * sets small icon url
	 * 
	 * @param url
	 */
	public void setSmallIconUrl(String url) {
		this.iconUrl = url;
	}

	/**
	 * returns small icon url
	 * 
	 * @return url of small icon
	 */
	public String getSmallIconUrl() {
		return iconUrl;
	}	

}
