/*
 * Holds the views of one favorites row. Setting the check box also installs a listener that copies
 * the box's state into whatever MyFavorite is its tag at that moment.
 */
package com.galtero.ui.holder;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.MyFavorite;

/**
 * Views of one favorites row. The check box marks its favorite (the box's tag) for deletion.
 */
public class MyFavoriteViewHolder {
	private CheckBox checkBox;
	private TextView issueName;
	private TextView pageNumber;
	private TextView note;
	private ImageView pageImage;

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
		// The listener reads the tag on every change, so when a reused row is bound, the new
		// favorite must be set as the tag before setChecked, or the previous favorite's flag is
		// changed. A tag that is not a MyFavorite is ignored.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Object tag = buttonView.getTag();
				if (tag instanceof MyFavorite) {
					((MyFavorite) tag).setCheck(isChecked);
				}
			}
		});
	}

	public TextView getIssueName() {
		return issueName;
	}

	public void setIssueName(TextView issueName) {
		this.issueName = issueName;
	}

	public TextView getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(TextView pageNumber) {
		this.pageNumber = pageNumber;
	}

	public TextView getNote() {
		return note;
	}

	public void setNote(TextView note) {
		this.note = note;
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
	}
}
