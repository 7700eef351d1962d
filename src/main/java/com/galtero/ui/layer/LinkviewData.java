/*
 * Holds the per-link drawing state that the links layer attaches to each child as its tag. It
 * keeps the activator, a fill colour derived from the link colour, an optional icon, and the
 * background and visibility flags that the layer toggles during its animations.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

public class LinkviewData {
	
	private LinkActivator linkActivator;
	
	 private boolean isBackgroundShow;
	 private int color;
	 private Bitmap icon;
	 private boolean isVisible;
	
	public LinkviewData(LinkActivator linkActivator) 
	{
		this.linkActivator = linkActivator;
		this.isVisible = false;
		
		Link link = linkActivator.getLink();
		
		int linkColor = link.getColor();
		// Keeps the link's red, green and blue but forces alpha to 127, so the fill is about half
		// transparent.
		color = Color.argb(127,
				Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
		
		// Only type 5 links (cast to AudioLink) and type 2 links (cast to VideoMP4Link) get an
		// icon, from their small icon URL after it is made absolute with the issue id.
		if(link.getType() == 5 || link.getType() == 2) {
			
			String iconUrl = null;
			
			if(link.getType() == 5) {
				iconUrl = ((AudioLink)link).getSmallIconUrl();
			} else if(link.getType() == 2) {
				iconUrl = ((VideoMP4Link)link).getSmallIconUrl();
			}
			
			if(iconUrl != null && !iconUrl.equals("")) {
				iconUrl = Config.formAbsoluteUrl(link.getIssueId(), iconUrl);
			} else {
				iconUrl = null;
			}
			
			if(iconUrl != null && !iconUrl.equals("")) {
				FileCache pfc = GalteRoApplication.getInstance().getFileCacheInstance();
				// The icon is decoded only when the file is already cached, synchronously in this
				// constructor; otherwise icon stays null and LinkView draws none.
				FileCache.CachedFileInfo iconInfo = pfc.checkFile(iconUrl);
				if(iconInfo != null) {
					icon = BitmapFactory.decodeFile(iconInfo.getFileName());
				}
			}
			
		}
	}
	
	public LinkActivator getLinkActivator() 
	{
		return linkActivator;
	}
	
	public void setBackgroundShow(boolean isShow) 
	{
		isBackgroundShow = isShow;
	}
	
	public boolean isBackgroundShow() 
	{
		return isBackgroundShow;
	}
	
	public int getColor() 
	{
		return color;
	}
	
	public Bitmap getIcon() 
	{
		return icon;
	}
	
	public boolean isVisible() 
	{
		return isVisible;
	}
	
	public void setVisible(boolean v) 
	{
		isVisible = v;
	}

}
