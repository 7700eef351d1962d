package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckAudioPlayer;

public class AudioLinkAction extends Action implements IMediaDeckChangeListener {
	private String mUrl;
	private MediaPlayer mp;
	
	public AudioLinkAction(Context context, Link par){
		super(context, par);
	}
	
	@Override
	public void action() {
		String fullUrl = Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl);
		FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
		FileCache.CachedFileInfo cfi = pCache.checkFile( fullUrl );
		Uri targetUri;
		if( cfi == null){
			targetUri = Uri.parse(fullUrl);
		} else {
			targetUri = Uri.parse("file://" + cfi.getFileName());
		}
		// The same choice is kept as a string for the deck player and as a Uri for the intent.
		String target;
		if( cfi == null ){
			target = fullUrl;
		} else {
			target = "file://" + cfi.getFileName();
		}
		if( screenType == Configuration.SCREENLAYOUT_SIZE_LARGE && context instanceof IMediaDeckContainer){
			MediaDeck md = getParentMediaDeck();
			md.setAction(MediaDeck.ACTION_AUDIO);
			md.setTitle("Audio");
			LinearLayout content = md.getContent();
			
			if( md instanceof GalleryLandscapeDeck) {
	        	((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
	        }
	        // showMediaDeck is called with 0.25f here, unlike the no-argument call used for
	        // articles.
	        if( context instanceof IMediaDeckContainer) {
	        	((IMediaDeckContainer)context).showMediaDeck(0.25f);
	        }
	        
	        MediaDeckAudioPlayer player = new MediaDeckAudioPlayer(content, parentLink);
	        // The player is registered as a change listener so the deck can tell it about content,
	        // screen and close changes.
	        md.addChangeListener(player);
	        player.setUrl(target);
		} else {
			Intent video = new Intent(Intent.ACTION_VIEW);
			video.setDataAndType(targetUri, "audio/*");
			context.startActivity(video);
		}

	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	@Override
	public void changeContent(LinearLayout content) {
	}

	@Override
	public void changeScreen(boolean isFullScreen) {
	}

	@Override
	public void closeMediaDeck() {
		// The player is stopped and released only when one is held.
		if( mp != null ){
			mp.stop();
			mp.release();
		}
	}

}
