package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckVideoPlayer;

public class VideoMP4LinkAction extends Action {

	private final String LOG_TAG = getClass().getName().toString();
	private String mUrl;

	public VideoMP4LinkAction(Context context, Link parent) {
		super(context, parent);
	}

	@Override
	public void action() {
		String webUrl = Config.formAbsoluteUrl(-1, parentLink.getUrl());
		FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
		FileCache.CachedFileInfo cfi = pCache.checkFile(webUrl);

		Log.v(LOG_TAG, "cfi = " + cfi);

		Uri targetUri;
		if (cfi == null) {
			targetUri = Uri.parse(webUrl);
		} else
			targetUri = Uri.parse("file://" + cfi.getFileName());
		Log.v(LOG_TAG, "URI = " + targetUri.toString());

		// play inside the media deck when the screen type and container allow it:
		if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE && context instanceof IMediaDeckContainer) {
			MediaDeck md = getParentMediaDeck();
			md.setAction(MediaDeck.ACTION_VIDEO);
			md.setTitle("Video");
			LinearLayout content = md.getContent();

			// animate the deck:
			if (md instanceof GalleryLandscapeDeck) {
				((GalleryLandscapeDeck) md).setDeckAppearsFromLeft(rightPageAction);
			}

			if (context instanceof IMediaDeckContainer) {
				((IMediaDeckContainer) context).showMediaDeck();
			}

			// The player is registered as a change listener on the deck before its URL is set.
			MediaDeckVideoPlayer player = new MediaDeckVideoPlayer(content, parentLink);
			md.addChangeListener(player);
			player.setUrl(targetUri.toString());
		} else {
			Intent video = new Intent(Intent.ACTION_VIEW);
			video.setDataAndType(targetUri, "video/*");
			context.startActivity(video);
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
