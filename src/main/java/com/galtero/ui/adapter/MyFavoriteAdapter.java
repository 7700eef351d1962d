/*
 * Binds saved favorites to rows showing issue name, page name, note and thumbnail. Each row also
 * has a checkbox that is shown only in edit mode. Edit mode is a plain flag read during binding,
 * so changing it affects a row only when that row is bound again.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.MyFavorite;
import com.galtero.ui.holder.MyFavoriteViewHolder;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteAdapter extends BaseAdapter {

	public static final int PAGE_THUMB_WIDTH = 80;
	
	private LayoutInflater inflater;

	private boolean isEditMode;

	private List<MyFavorite> favorites;

	public MyFavoriteAdapter(Context context, List<MyFavorite> favorites) {

		inflater = LayoutInflater.from(context);

		// A null list becomes an empty one, so getCount returns 0.
		if (favorites != null) {
			this.favorites = favorites;
		} else {
			this.favorites = new ArrayList<MyFavorite>();
		}
		this.isEditMode = false;
	}

	@Override
	public int getCount() {
		return this.favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return this.favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MyFavoriteViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_favorite_item, parent, false);
			holder = new MyFavoriteViewHolder();
			holder.setCheckBox((CheckBox) convertView.findViewById(R.id.my_favorite_check));
			holder.setIssueName((TextView) convertView.findViewById(R.id.my_favorite_issue));
			holder.setPageNumber((TextView) convertView.findViewById(R.id.my_favorite_page));
			holder.setNote((TextView) convertView.findViewById(R.id.my_favorite_comment));
			holder.setPageImage((ImageView) convertView.findViewById(R.id.my_favorite_thumb));
			convertView.setTag(holder);
		} else {
			holder = (MyFavoriteViewHolder) convertView.getTag();
		}

		MyFavorite f = this.favorites.get(position);

		// GONE also frees the checkbox's space outside edit mode. The tag carries the favorite,
		// and the checked state is reset from isCheck on every bind, so a recycled row never shows
		// the previous row's state.
		holder.getCheckBox().setVisibility(this.isEditMode ? View.VISIBLE : View.GONE);
		holder.getCheckBox().setTag(f);
		holder.getCheckBox().setChecked(f.isCheck());

		holder.getIssueName().setText(f.getIssueName());
		holder.getPageNumber().setText(f.getPageName());
		holder.getNote().setText(f.getComment());

		Bitmap thumb = f.getThumbImage();
		// The image is set on every bind, so a recycled row never keeps an earlier row's
		// thumbnail.
		holder.getPageImage().setImageBitmap(thumb);

		return convertView;
	}

	public boolean isEditMode() {
		return this.isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

}
