/*
 * Opens an article's content when its link is activated, and records that the article was viewed.
 * On a large screen inside a media deck container, the content is shown in the hosting media deck.
 * Otherwise it opens in a separate ArticleActivity. The caller must supply the Content through
 * setContent before action runs. The issue id is captured from the link at construction and passed
 * to the deck reader. A view report keyed by the link's article and page ids is sent in every
 * case, even when no content was set.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.LinearLayout;

import com.galtero.ArticleActivity;
import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckArticleReader;

public class ArticleLinkAction extends Action implements IMediaDeckChangeListener {
	private Content mContent;
	private int issueId;

	public ArticleLinkAction(Context context, Link parent) {
		super(context, parent);
		// The issue id is read once here, so the reader gets the value the link held when this
		// action was built.
		issueId = parent.getIssueId();
	}

	@Override
	public void action() {
		if( mContent != null ){
			// The deck is used only on a large screen and when the context can host one; otherwise
			// title and note go to ArticleActivity as extras.
			if( screenType == Configuration.SCREENLAYOUT_SIZE_LARGE && context instanceof IMediaDeckContainer) {
				MediaDeck md = getParentMediaDeck();
				LinearLayout content = md.getContent();
				// The deck's mode and heading are set before the reader fills the deck's content
				// layout.
				md.setAction(MediaDeck.ACTION_ARTICLE);
				md.setTitle(mContent.getTitle());
				
				MediaDeckArticleReader reader = new MediaDeckArticleReader(content);
				reader.setIssueId(issueId);
				reader.setBody(mContent.getNote());
				reader.setShareUrl(mContent.getShareUrl());
				
		        // Only a GalleryLandscapeDeck takes a side; rightPageAction picks the edge it
		        // slides in from.
		        if( md instanceof GalleryLandscapeDeck) {
		        	((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
		        }
		        if( context instanceof IMediaDeckContainer) {
		        	((IMediaDeckContainer)context).showMediaDeck();
		        }
			} else {
				// This path passes only title and body; the issue id and share URL are used only
				// by the deck reader.
				Intent intent = new Intent(context, ArticleActivity.class);
				intent.putExtra("articleTitle", mContent.getTitle());
				intent.putExtra("articleBody", mContent.getNote());
				context.startActivity(intent);
			}
		}
		// This runs even when mContent is null. It casts parentLink to ArticleLink, so this action
		// must be built with an ArticleLink or the cast throws ClassCastException.
		StatsCollector.getInstance().reportArticleView(((ArticleLink)parentLink).getArticleId(), "page", parentLink.getPageId());		
	}

	public Content getContent() {
		return mContent;
	}

	public void setContent(Content mContent) {
		this.mContent = mContent;
	}

	/**
	 * The deck callbacks are accepted here but do nothing.
	 */
	@Override
	public void changeContent(LinearLayout content) {
	}

	@Override
	public void changeScreen(boolean isFullScreen) {
	}

	@Override
	public void closeMediaDeck() {
	}
}
