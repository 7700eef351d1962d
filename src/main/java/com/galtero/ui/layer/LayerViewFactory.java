/*
 * Picks the overlay layer for the pages in mPageIds by scanning their links in order. The first
 * link of type 19 or 7 yields an HTMLOverlayLayer, type 2 a VideoViewLayer and type 17 a
 * SlideOverlayLayer; if no such link is found, it returns null.
 */
package com.galtero.ui.layer;

import android.content.Context;

import com.galtero.downloader.LinkDB;
import com.galtero.structure.links.Link;

import java.util.List;

/**
 *  фабрика, позволяющая создать слой нужного типа по линкам на страницах issue:
 *  возвращается HTMLOverlayLayer, VideoViewLayer, SlideOverlayLayer или null
 *
 */
public class LayerViewFactory 
{
	/**
	 * Must be set before getLayer runs, since iterating a null array throws NullPointerException.
	 */
	public static int[] mPageIds;
	
	static  LayerViewZoom getLayer(Context ctx) 
	{
		LayerViewZoom alayer = null;
		
		
		for(int id : mPageIds)
		{
			List <Link> listlinks = LinkDB.checkLinkDB(id);
			// A page with no link list ends the whole search, so later pages are not scanned and
			// null is returned.
			if(listlinks == null) break;
			for (Link link:listlinks)
			{
				if (link.getType() == 19)
				{
					alayer  = new HTMLOverlayLayer(ctx);
					alayer.setAbortScaleNeeded(false);
					return alayer;					
				}
				
				if(link.getType() == 2)
					return new VideoViewLayer (ctx);
				
				if (link.getType() == 7)
				{
					alayer  = new HTMLOverlayLayer(ctx);
					alayer.setAbortScaleNeeded(false);
					return alayer;
				}
		
				
				if (link.getType() == 17)
				{
					alayer  = new SlideOverlayLayer(ctx);
					alayer.setAbortScaleNeeded(false);
					return alayer;
				}	
			}
		}
		
		return null;
	}
}
