/*
 * Holds the title, page image and media image views of one media row; each stays null until its
 * setter runs, and the getters return the same view objects.
 */
package com.galtero.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one media list row.
 */
public class MediaViewHolder {
	private TextView titleTextView;
	private ImageView pageImageView;
	private ImageView mediaImageView;

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public ImageView getPageImageView() {
		return pageImageView;
	}

	public void setPageImageView(ImageView pageImageView) {
		this.pageImageView = pageImageView;
	}

	public ImageView getMediaImageView() {
		return mediaImageView;
	}

	public void setMediaImageView(ImageView mediaImageView) {
		this.mediaImageView = mediaImageView;
	}
}
