/*
 * A VideoView that picks its source in the constructor and starts at once for an autoplay MP4
 * link. Every finished tap plays or pauses it, and each play or pause is reported to
 * StatsCollector.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

/**
 * Plays a video link in place, from the cached copy when there is one. It starts by itself when
 * the link asks for autoplay; a tap plays or pauses it.
 */
public class VideoViewAutoPlay extends VideoView {
	private Link link;

	public VideoViewAutoPlay(Context context, Link link) {
		super(context);
		this.link = link;
		String webUrl = Config.formAbsoluteUrl(-1, link.getUrl());
		// The cache is keyed by the absolute web address. A hit plays the cached file by its name;
		// a miss streams the address.
		FileCache.CachedFileInfo cfi = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(webUrl);
		setVideoURI(Uri.parse(cfi == null ? webUrl : "file://" + cfi.getFileName()));
		if (link instanceof VideoMP4Link && ((VideoMP4Link) link).isAutoPlay()) {
			play();
		}
	}

	private void play() {
		start();
		StatsCollector.getInstance().reportVideoPlay(link.getPageId(), link.getId());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true for every event keeps the whole gesture here; only the final up toggles
		// playback.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (isPlaying()) {
				pause();
				StatsCollector.getInstance().reportVideoPaused(link.getPageId(), link.getId());
			} else {
				play();
			}
		}
		return true;
	}
}
