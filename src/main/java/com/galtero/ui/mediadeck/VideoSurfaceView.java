package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

/**
 * Video of a non-popup video link played in place on the page, from the cached copy when there is
 * one. It starts by itself when the link says autoplay; a tap plays or pauses it. Until it first
 * plays it shows the default poster.
 */
public class VideoSurfaceView extends VideoView {
	private Link link;
	private boolean playing;

	/**
	 * @param parent the links layer that holds the view (unused)
	 */
	public VideoSurfaceView(Context context, Link link, Object parent) {
		super(context);
		this.link = link;
		String webUrl = Config.formAbsoluteUrl(-1, link.getUrl());
		FileCache.CachedFileInfo cfi = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(webUrl);
		setVideoURI(Uri.parse(cfi == null ? webUrl : "file://" + cfi.getFileName()));
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playing = false;
			}
		});
		setBackgroundResource(R.drawable.default_video_poster);
		if (link instanceof VideoMP4Link && ((VideoMP4Link) link).isAutoPlay()) {
			play();
		}
	}

	private void play() {
		setBackgroundResource(0);
		start();
		playing = true;
		StatsCollector.getInstance().reportVideoPlay(link.getPageId(), link.getId());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (playing) {
				pause();
				reportPaused();
			} else {
				play();
			}
		}
		return true;
	}

	private void reportPaused() {
		playing = false;
		StatsCollector.getInstance().reportVideoPaused(link.getPageId(), link.getId());
	}

	/**
	 * The page went away: VideoView releases its player, and a running video counts as paused.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (playing) {
			reportPaused();
		}
		super.onDetachedFromWindow();
	}
}
