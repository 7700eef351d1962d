/*
 * Opens a SlideShowDialog only for a link that is both a CarouselLink and a popup, then reports
 * the slide play for its page and id to StatsCollector; for any other link it does nothing.
 */
package com.galtero.ui.action;

import android.content.Context;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;

public class SlideshowAction extends Action{

	private final String LOG_TAG = "SlideshowAction";
	private Link link;
	private Context mContext;

	public SlideshowAction(Context context, Link link) {
		super(context, link);
		this.link=link;
		this.mContext = context;
	}

	@Override
	public void action() {
		if(link instanceof CarouselLink && link.isPopup()){
			SlideShowDialog dialog = new SlideShowDialog(mContext, (CarouselLink)link);
			dialog.show();
			StatsCollector.getInstance().reportSlidePlay(link.getPageId(), link.getId());
		}
		
	}

}
