/*
 * A transparent WebView that loads an HTML or SWF link's content over its page area. While a
 * finger is down, it tells the hosting activity whether the view under it may take over the
 * gesture.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galtero.Config;
import com.galtero.LargePDFActivity;
import com.galtero.PageActivity;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.SWFLink;

/**
 * Shows an HTML (type 19) or SWF (type 7) link over its area of the page: the local copy of the
 * HTML resource when there is one, else the link's url.
 */
public class HtmlOverlayView extends WebView {

	public HtmlOverlayView(Context context, Link link, boolean isLeft) {
		super(context);
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setAllowFileAccess(true);
		// The content is fitted into the link area unless the SWF asks for its own size.
		boolean fit = !(link instanceof SWFLink && ((SWFLink) link).isKeepOriginalSize());
		s.setUseWideViewPort(fit);
		s.setLoadWithOverviewMode(fit);
		setBackgroundColor(Color.TRANSPARENT);

		// Only an HTMLLink has a resource url, so a SWF link always loads from its link url.
		String url = link instanceof HTMLLink ? ((HTMLLink) link).getResourseUrl() : null;
		if (url == null || url.length() == 0) {
			url = Config.formAbsoluteUrl(link.getIssueId(), link.getUrl());
		} else if (url.startsWith("/")) {
			url = "file://" + url;
		}
		loadUrl(url);
	}

	/**
	 * Content that scrolls sideways keeps the whole gesture; otherwise the page view under it may
	 * take a drag over (to turn, pan or zoom the page).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			setChildClickResult(!canScrollHorizontally(1) && !canScrollHorizontally(-1));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Up or cancel restores the permission, so it never outlasts the gesture.
			setChildClickResult(true);
		}
		return super.onTouchEvent(event);
	}

	private void setChildClickResult(boolean allowInterception) {
		Context context = getContext();
		// Only these two activities are told; in any other context the flag goes nowhere.
		if (context instanceof PageActivity) {
			((PageActivity) context).setChildClickResult(allowInterception);
		} else if (context instanceof LargePDFActivity) {
			((LargePDFActivity) context).setChildClickResult(allowInterception);
		}
	}
}
