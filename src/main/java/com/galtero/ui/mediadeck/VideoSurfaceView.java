/*
 * A VideoViewAutoPlay subclass whose constructor takes a Link and a parent object but passes only
 * the context and the link on to the superclass.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;

import com.galtero.structure.links.Link;
import com.galtero.ui.layer.VideoViewAutoPlay;

/**
 * Video of a non-popup video link played in place on the page (see VideoViewAutoPlay); the links
 * layer keeps it out of the link fade.
 */
public class VideoSurfaceView extends VideoViewAutoPlay {

	/**
	 * @param parent the links layer that holds the view (unused)
	 */
	public VideoSurfaceView(Context context, Link link, Object parent) {
		super(context, link);
	}
}
