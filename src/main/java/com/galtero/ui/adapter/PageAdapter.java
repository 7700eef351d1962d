/*
 * Base for page gallery adapters. It holds the page array, the reading-direction flags and the
 * shared bitmap table, builds a shared "please wait" placeholder bitmap, records the last tap
 * point and tracks one PageViewHolder. Subclasses supply the mapping between adapter positions,
 * issue page indexes and array slots. They call setLinksLayoutViewgroup to turn a page's links
 * into activators on the holder's links layer.
 */
package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtero.GalteRoApplication;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.cydador.landscapearchitectbusiness.R;

public abstract class PageAdapter extends BaseAdapter {

	final String LOG_TAG = getClass().getName().toString();

	protected Context context;

	/**
	 * These are static, so all instances share them and each constructor overwrites the screen
	 * size and the placeholder.
	 */
	protected static int screenWidth, screenHeight;
	protected static Bitmap empty;

	protected LayoutInflater inflater;

	protected Page[] pages;
	protected int issueId;
	protected GalleryBitmapTable bmt;

	protected boolean isLeft = false;
	protected boolean isRightToLeft = false;

	protected boolean clickOccured = false;
	protected int clickX;
	protected int clickY;

	protected boolean itemSelected = false;

	protected PageViewHolder holder = null;

	/**
	 * The orientation value multiplies the page width in setLinksLayoutViewgroup: 1 covers one
	 * page, 2 covers two side by side.
	 */
	protected final int ORINTATION_PORTRAIT = 1;
	protected final int ORIENTATION_LANDSCAPE = 2;
	protected final int ORIENTATION_LANDSCAPE_FOR_ONE = 1;

	public PageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {

		// instantiate properties

		this.context = context;

		inflater = LayoutInflater.from(context);

		this.issueId = issueId;
		bmt = GalteRoApplication.getGalleryBitmapTable();

		this.clickOccured = false;

		// A null array becomes empty, so the adapter sees zero pages.
		if (pages != null) {
			this.pages = pages;
		} else {
			this.pages = new Page[0];
		}

		this.isLeft = isLeft;
		this.isRightToLeft = isRightToLeft;

		// The cast requires context to be an Activity and throws ClassCastException otherwise.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

		PageAdapter.screenWidth = dm.widthPixels;
		PageAdapter.screenHeight = dm.heightPixels;

		// placeholder bitmap shown while a page image is not loaded yet
		empty = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(empty);

		String text = context.getString(R.string.msg_wait);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setTextSize(24.0f);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(context.getResources().getColor(R.color.page_wait));

		// The text is centred horizontally on the square, with its baseline at mid-height: on a
		// 720-pixel screen, a 200-pixel-wide message is drawn at x 260, y 360.
		canvas.drawText(text, (screenWidth - bounds.width()) / 2, screenWidth / 2, paint);

	}
	
	protected void refreshHolder( PageViewHolder holder ){
		// The tracked holder is replaced only if there is none yet, its links layer has no scaler
		// or a scale of zero or less, or an item was marked selected. The selected mark is
		// consumed here, so a holder with a positive scale survives later binds.
		if (this.holder == null
				|| this.holder.getPageLayout().getLinksLayer().getScaler() == null
				|| this.holder.getPageLayout().getLinksLayer().getScaler().getScale() <= Float.MIN_VALUE
				|| this.itemSelected) {

			this.holder = holder;
			this.itemSelected = false;
		}
	}

	/**
	 * clickOccured is set here and cleared only by the constructor.
	 */
	public void setLastClickPoint(int x, int y) {
		this.clickX = x;
		this.clickY = y;
		this.clickOccured = true;
	}

	public boolean isClickOccured() {
		return this.clickOccured;
	}

	public int getClickX() {
		return this.clickX;
	}

	public int getClickY() {
		return this.clickY;
	}

	public void setOnItemSeleted(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}

	@Override
	abstract public int getCount();

	@Override
	abstract public Object getItem(int position);

	@Override
	abstract public long getItemId(int position);

	@Override
	abstract public View getView(int position, View convertView, ViewGroup parent);

	abstract public int getIssueIndex(int position);

	abstract public int getPosition(int issueIndex);

	abstract public Page getPage(int issueIndex);

	abstract public int setPage(Page page);

	abstract public PageViewHolder getHolder();

	abstract public void clear(int st, int ed);

	public void setLinksLayoutViewgroup(Page page,
			PageViewHolder holder,
			int orientation,
			boolean rightAction,
			Page left) {
		if (page.getLinksSize() > 0) {

			LinksLayerViewgroup linkView = holder.getPageLayout().getLinksLayer();
			linkView.setBounds(page.getLargeViewWidth() * orientation, page.getLargeViewHeight());
			int count = page.getLinksSize();
			for (int i = 0; i < count; i++) {
				Link link = page.getLinkAt(i);
				RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
				// A link whose right and bottom are exactly zero covers a whole page. It takes the
				// left page's size when rightAction is set, which then needs a non-null left;
				// otherwise it takes this page's size.
				if (rightAction) {
					if (Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE) {
						linkRect.right = left.getLargeViewWidth();
						linkRect.bottom = left.getLargeViewHeight();
					}
				} else {
					if (Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE) {
						linkRect.right = page.getLargeViewWidth();
						linkRect.bottom = page.getLargeViewHeight();
					}
				}
				Action action;
				// Type 4 links are cast to PageLink and jump to its page number. Type 12 links
				// receive the page's full link list before their default action is taken.
				if (link.getType() == 4) {
					action = new GotoPageAction(context, link);
					int pageNumber = ((PageLink) link).getPageNumber();
					((GotoPageAction) action).setPageNumber(pageNumber);
				} else {

					if (link.getType() == 12) {
						((RolloverLink) link).setLinks(page.getLinksAsList());
					}

					action = link.getDefaultAction(context);
				}
				if (action != null) {
					if (left != null) {

						linkView.setLeft(true);
						action.setRightPageActionFlag(true);
					}
				}

				// An activator is added even when action is null.
				LinkActivator linkActivator = new LinkActivator(action, link, linkRect);
				linkView.addLink(linkActivator);
			}
		}
	}
}
