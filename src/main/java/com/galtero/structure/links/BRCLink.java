/*
 * Carries the texts of a business reply card placed on a page area, and getDefaultAction returns
 * null, so a tap runs nothing. The protected constructor and copyTo let CallbackLink reuse these
 * fields under its own type code.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * Business reply card link; it carries the callback texts and has no tap action.
 */
public class BRCLink extends Link {
	private String topMessage;
	private String extraField1;
	private String extraField2;

	public BRCLink(int issueId, int pageId) {
		this(issueId, pageId, 10);
	}

	/**
	 * Lets a subclass pass its own type code (CallbackLink uses 11) while keeping these fields.
	 */
	protected BRCLink(int issueId, int pageId, int type) {
		super(issueId, pageId, type);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		return copyTo(new BRCLink(-1, -1));
	}

	/**
	 * Takes the target instance from the caller so that a subclass copy keeps its own class and
	 * type; the base fields are copied first, then the three texts.
	 */
	protected Link copyTo(BRCLink ret) {
		copyBaseFields(ret);
		ret.topMessage = topMessage;
		ret.extraField1 = extraField1;
		ret.extraField2 = extraField2;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		return null;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public void setExtraField1(String extraField1) {
		this.extraField1 = extraField1;
	}

	public void setExtraField2(String extraField2) {
		this.extraField2 = extraField2;
	}
}
