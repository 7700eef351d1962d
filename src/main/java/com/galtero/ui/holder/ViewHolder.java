/*
 * Gives row holders the context and issue id fixed at construction, which subclasses read through
 * the protected fields.
 */
package com.galtero.ui.holder;

import android.content.Context;

/**
 * Base of the list row holders that act on their own: they need the context and the issue.
 */
public class ViewHolder {
	protected Context context;
	protected int issueId;

	public ViewHolder(Context context, int issueId) {
		this.context = context;
		this.issueId = issueId;
	}
}
