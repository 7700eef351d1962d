/*
 * Opens the system chooser for an e-mail composer addressed to the link's url, then reports the
 * tap to StatsCollector.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtero.origin.StatsCollector;
import com.galtero.ui.action.Action;

/**
 * Link that composes an e-mail to the address in url ("mailto:" optional).
 */
public class EmailLink extends Link {

	public EmailLink(int issueId, int pageId) {
		super(issueId, pageId, 3);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		EmailLink ret = new EmailLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	@Override
	public Action getDefaultAction(final Context parent) {
		return new Action(parent, this) {
			@Override
			public void action() {
				// A null url becomes an empty address, so the intent still gets a bare "mailto:"
				// URI instead of failing.
				String address = EmailLink.this.url == null ? "" : EmailLink.this.url;
				if (!address.startsWith("mailto:"))
					address = "mailto:" + address;
				// ACTION_SENDTO with a mailto URI limits the offered apps to those that handle
				// that scheme.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(address));
				parent.startActivity(Intent.createChooser(emailIntent, "Send email"));
				// Runs after startActivity, so the click is counted only if launching the chooser
				// did not throw.
				StatsCollector.getInstance().reportEmailLinkClick(EmailLink.this);
			}
		};
	}
}
