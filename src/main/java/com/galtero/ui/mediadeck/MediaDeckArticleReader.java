/*
 * The constructor inflates the reader into the deck's content and wires four buttons to one
 * listener. The size buttons scale the body text, and share sends shareUrl through a chooser, with
 * the issue's publication name as subject when the issue loads. It is not an
 * IMediaDeckChangeListener, so a deck's clear only removes its view.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;

/**
 * Article text in the media deck, with font size buttons and a share button, as ArticleActivity
 * and the options menu's share do outside the deck.
 */
public class MediaDeckArticleReader {
	private Context context;
	private TextView body;
	private View shareButton;
	private float defaultTextSize;
	private int issueId;
	private String shareUrl;

	private OnClickListener buttonListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.md_article_small:
				// Sizes are in pixels, as getTextSize returns them. Small takes 24 px to 20 and
				// then 16.7, and large takes 20 to 24, each step relative to the current size.
				body.setTextSize(TypedValue.COMPLEX_UNIT_PX, body.getTextSize() / 1.2f);
				break;
			case R.id.md_article_mid:
				// Mid goes back to the size read at construction, before any step.
				body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
				break;
			case R.id.md_article_large:
				body.setTextSize(TypedValue.COMPLEX_UNIT_PX, body.getTextSize() * 1.2f);
				break;
			case R.id.md_article_share:
				share();
				break;
			}
		}
	};

	public MediaDeckArticleReader(LinearLayout content) {
		context = content.getContext();
		// Inflated against content for its layout params, but attached by addView.
		View reader = LayoutInflater.from(context).inflate(R.layout.article_reader, content, false);
		content.addView(reader);
		body = (TextView) reader.findViewById(R.id.md_article_body);
		defaultTextSize = body.getTextSize();
		shareButton = reader.findViewById(R.id.md_article_share);
		shareButton.setOnClickListener(buttonListener);
		reader.findViewById(R.id.md_article_small).setOnClickListener(buttonListener);
		reader.findViewById(R.id.md_article_mid).setOnClickListener(buttonListener);
		reader.findViewById(R.id.md_article_large).setOnClickListener(buttonListener);
	}

	/**
	 * The issue whose publication name is the share subject.
	 */
	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	public void setBody(String text) {
		body.setText(text == null ? "" : text.trim());
	}

	/**
	 * Without an address the share button is hidden.
	 */
	public void setShareUrl(String url) {
		shareUrl = url;
		shareButton.setVisibility(url == null || url.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private void share() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareUrl);
		Issue issue = IssueDownload.loadIssueFromDB(issueId);
		// issueId stays 0 until setIssueId; when no issue loads, the share has no subject.
		if (issue != null) {
			share.putExtra(Intent.EXTRA_SUBJECT, issue.getPublicationName());
		}
		context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
		// Reported once the chooser opens, whether or not anything is shared.
		StatsCollector.getInstance().reportShareEvent();
	}
}
