package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;

public class RegularLink extends Link {
	protected String target;

	public RegularLink(int issueId, int pageId) {
		super(issueId, pageId, 1);
	}	

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		RegularLink ret = new RegularLink(-1, -1);
		copyBaseFields(ret);
		// target may be unset; an unset target is copied as null.
		ret.target = target == null ? null : new String(target);
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		WebAction ret = new WebAction(parent, this);
		ret.setUrl(url);
		// Besides the url, the web action also receives the link target.
		ret.setLinkTarget(target);
		return ret;
	}

	public void setTarget(String t) {
		target = t;
	}

	/**
	 * Getter for target.
	 * 
	 * @return The target.
	 */
	public String getTarget() {
		return target;		
	}

}
