/*
 * Holds the image, name, description, price and frame views of one wishlist row, plus the context
 * and issue id from ViewHolder; each view stays null until its setter runs.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one wishlist row.
 */
public class WishlistItemHolder extends ViewHolder {
	private ImageView image;
	private TextView name;
	private TextView description;
	private TextView price;
	/**
	 * Has only a setter, so code outside this class cannot read the frame back from the holder.
	 */
	private LinearLayout wishlistItemFrame;

	public WishlistItemHolder(Context context, int issueId) {
		super(context, issueId);
	}

	public ImageView getImage() {
		return image;
	}

	public void setImage(ImageView image) {
		this.image = image;
	}

	public TextView getName() {
		return name;
	}

	public void setName(TextView name) {
		this.name = name;
	}

	public TextView getDescription() {
		return description;
	}

	public void setDescription(TextView description) {
		this.description = description;
	}

	public TextView getPrice() {
		return price;
	}

	public void setPrice(TextView price) {
		this.price = price;
	}

	public void setWishlistItemFrame(LinearLayout wishlistItemFrame) {
		this.wishlistItemFrame = wishlistItemFrame;
	}
}
