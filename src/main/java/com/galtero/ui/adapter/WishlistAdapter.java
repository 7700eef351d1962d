/*
 * Lists the wishlist entries saved for one issue. checkWishlistDB must run first: it reads the
 * rollover ids stored for the issue in the wishlist table into list, then loads the matching rows
 * from rollover_links into listItems. getCount and getView use these two lists by the same
 * position. Each row's remove button deletes its entry from both lists and from the database and,
 * once none are left, asks the hosting ManagedActivity to hide the wishlist.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.ManagedActivity;
import com.galtero.GalteRoApplication;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.holder.WishlistItemHolder;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;

public class WishlistAdapter extends BaseAdapter {
	private Context context;
	private final String LOG_TAG = getClass().getName().toString();

	/**
	 * Rollover ids as strings; its size is the item count, while listItems holds the link loaded
	 * for the same position.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<RolloverLink> listItems = new ArrayList<RolloverLink>();
	private LayoutInflater inflater;

	private int issueId;
	private int pageId;


	private int deleted;

	public WishlistAdapter(Context context, int issueId, int pageId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.issueId = issueId;
		this.pageId = pageId;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public boolean checkWishlistDB() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		SQLiteDatabase readableDB = app.getDatabaseHelper().getReadableDB();
		// Only rows for this adapter's issue are read; pageId is used in no query.
		String where = "wiid=" + issueId;
		String[] items = new String[] { "wrolloverid" };
		Cursor qc = readableDB.query("wishlist", items, where,
				null, null, null, null);
		// False when the issue has no wishlist entries, and both lists are then left as they were.
		// Each call appends to the lists without clearing them.
		boolean ret = qc.moveToFirst();
		if (ret) {
			Log.v(LOG_TAG, " qc length = " + qc.getCount());
			do {
				int itemid = qc.getInt(0);
				list.add(itemid + "");
			} while (qc.moveToNext());
			
			
			
			StringBuilder whereStmt = new StringBuilder();
			int i = 0;
			// Joins the ids with OR and leaves i at the last index for the final term; e.g. ids 3
			// and 8 give "rrollover_id=3 OR rrollover_id=8".
			for (i = 0; i < list.size() - 1; i++) {
				whereStmt.append("rrollover_id=" + list.get(i) + " OR ");
			}
			whereStmt.append("rrollover_id=" + list.get(i));
			
			
			items = new String[] {
					  "imageURL", 
					  "title", 
					  "titleColor",
					  "description", 
					  "descriptionColor",
					  "price", 
					  "priceColor", 
					  "rrollover_id", 
			};
			qc = readableDB.query("rollover_links", items, whereStmt
					.toString(), null, null, null, null);
			
			qc.moveToFirst();
			
			
			do {
				// Every link gets this adapter's issue and page ids, and its columns are read by
				// their order in items above.
				RolloverLink wishlistLink = new RolloverLink(issueId, pageId);
				wishlistLink.setImageUrl(qc.getString(0));
				wishlistLink.setTitle(qc.getString(1));
				wishlistLink.setTitleColor(qc.getInt(2));
				wishlistLink.setRolloverDescription(qc.getString(3));
				wishlistLink.setDescriptionColor(qc.getInt(4));
				wishlistLink.setPrice(qc.getString(5));
				wishlistLink.setPriceColor(qc.getInt(6));
				wishlistLink.setRolloverId(qc.getInt(7));
				listItems.add(wishlistLink);

			} while (qc.moveToNext());
			
			qc.close();
		}
		return ret;
	}
	
	

	
	
	/**
	 * Bound to the row's position when getView runs; getView sets a new listener on every bind, so
	 * the position is updated when rows are redrawn.
	 */
	public class RemoveButtonListener implements View.OnClickListener{
		private int position;
		public RemoveButtonListener(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			RolloverLink link =listItems.get(position);
			int rolloverId = link.getRolloverId();

			// The same index is removed from both lists so they stay aligned, and the view is
			// refreshed before the database delete.
			listItems.remove(position);
			list.remove(position);
			notifyDataSetChanged();
			SQLiteDatabase wdb = GalteRoApplication.getInstance()
					.getDatabaseHelper().getWritableDB();
			// Removes the entry from both tables in one transaction, which
			// setTransactionSuccessful marks for commit before endTransaction.
			wdb.beginTransaction();
			wdb.delete("wishlist", "wrolloverid=" + rolloverId, null);
			wdb.delete("wishlist_checkbox", "w_checkbox_rid=" + rolloverId, null);
			Log.v(LOG_TAG, " Rollover ID = " + rolloverId);
			wdb.setTransactionSuccessful();
			wdb.endTransaction();

			// When the last entry is gone, the wishlist is hidden only if the context is a
			// ManagedActivity.
			if (list.size() == 0) {
				if (context instanceof ManagedActivity) {
					((ManagedActivity) context).setWishListVisibility(false);

				}
			}
		}
	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final RolloverLink link = listItems.get(position);

		WishlistItemHolder holder;
		// Item has not been seen before and we must create row
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rollover_wishlist_item,
					parent, false);
			holder = new WishlistItemHolder(context, issueId);
			holder.setImage((ImageView) convertView
					.findViewById(R.id.wishlist_productimage));
			holder.setName((TextView) convertView
					.findViewById(R.id.wishlist_productname));
			holder.setDescription((TextView) convertView
					.findViewById(R.id.wishlist_productdescription));
			holder.setPrice((TextView) convertView
					.findViewById(R.id.wishlist_productprice));
			holder.setWishlistItemFrame((LinearLayout) convertView
					.findViewById(R.id.wishlist_item_main_holder));
			convertView.setTag(holder);

		} else {
			holder = (WishlistItemHolder) convertView.getTag();
		}

		
		Button removeButton = (Button) convertView.findViewById(R.id.wishlist_swipe_button);
		// Set again on every bind, because a reused row can show a different position.
		removeButton.setOnClickListener(new RemoveButtonListener(position));

		
		// Decode the product image from its local file path
		Bitmap bmp = BitmapFactory.decodeFile(link.getImageUrl());
		// decodeFile returns null when the file can't be read, which leaves the image empty.
		holder.getImage().setImageBitmap(bmp);
		holder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Set the title
		holder.getName().setText(link.getTitle());
		holder.getName().setTextColor(link.getTitleColor());

		Log.v(LOG_TAG, " holder = " + holder + "   link = " + link + "   descr = " + link.getRolloverDescription());
		String description = link.getRolloverDescription();
		if (description != null) {
			// The description is rendered from HTML, and its colour is set only together with the
			// text.
			holder.getDescription().setText(Html.fromHtml(description));
			holder.getDescription().setTextColor(link.getDescriptionColor());
		}

		holder.getPrice().setText(link.getPrice());
		holder.getPrice().setTextColor(link.getPriceColor());

		return convertView;
	}
}
