/*
 * Holds the title, description and button views of one price row; each stays null until its setter
 * runs, and nothing here binds a Price to them.
 */
package com.galtero.ui.holder;

import android.widget.Button;
import android.widget.TextView;

/**
 * Views of one price list row.
 */
public class PriceViewHolder {
	private TextView titleTextView;
	private TextView descTextView;
	private Button button;

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public TextView getDescTextView() {
		return descTextView;
	}

	public void setDescTextView(TextView descTextView) {
		this.descTextView = descTextView;
	}

	public Button getButton() {
		return button;
	}

	public void setButton(Button button) {
		this.button = button;
	}
}
