package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * Custom callback link; it carries the callback texts and has no tap action.
 */
public class CallbackLink extends Link {
	private String topMessage;
	private String extraField1;
	private String extraField2;

	public CallbackLink(int issueId, int pageId) {
		super(issueId, pageId, 11);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		CallbackLink ret = new CallbackLink(-1, -1);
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
