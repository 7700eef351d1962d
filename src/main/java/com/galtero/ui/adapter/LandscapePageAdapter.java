/*
 * Shows an issue's pages two to a row, pairing array slots 2p and 2p+1 at adapter position p, and
 * converts between positions, issue page indexes and array slots in both reading directions.
 * getView decides from isLeft, isRightToLeft and the position whether a row gets one page (setOne)
 * or a spread (setBoth). Both load bitmaps from the shared bitmap table, fall back to the
 * placeholder, and register links through the base class. getIssueIndex, getPosition and
 * pageIndexFromIssue have to stay consistent with each other, because getPage, setPage and clear
 * all go through the slot mapping.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.cydador.landscapearchitectbusiness.R;

import java.util.Arrays;
import java.util.HashMap;

public class LandscapePageAdapter extends PageAdapter {
	private final String LOG_TAG = getClass().getName().toString();
	Rect dstLeft = new Rect();
	Rect dstRight = new Rect();

	private HashMap<Integer, PageViewHolder> mapHolderToPosition = new HashMap<Integer, PageViewHolder>();

	public LandscapePageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	/**
	 * Integer division drops a trailing odd slot: 10 slots give 5 rows, and so do 11.
	 */
	public int getCount() {
		return pages.length / 2;
	}

	public Object getItem(int position) {
		return pages[position * 2];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		PageViewHolder holder;
		// A new view is inflated and its children cached in a PageViewHolder tag only when
		// convertView is null; a recycled view reuses its holder and is fully rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pages_item_2, parent, false);
			holder = new PageViewHolder(context);
			PageViewLayout pageLayout = (PageViewLayout) convertView.findViewById(R.id.page_layout);
			holder.setPageLayout(pageLayout);
			holder.setPageName((TextView) convertView.findViewById(R.id.page_name_two));
			holder.setPageBack((ImageView) convertView.findViewById(R.id.page_back_two));
			holder.setNewsName((TextView) convertView.findViewById(R.id.page_news_name_two));
			holder.setNewsIcon((ImageView) convertView.findViewById(R.id.page_news_icon_two));
			convertView.setTag(holder);
		} else {
			holder = (PageViewHolder) convertView.getTag();
		}

		holder.getPageLayout().setTag(this);

		int pagePosition = position * 2;
		Page left = pages[pagePosition];
		Page right = pages[pagePosition + 1];

		// With isLeft false, the first row shows only slot 1 and the last row only its left slot,
		// both in image index 0. With isLeft and right-to-left, the first row shows only its right
		// page, in index 1; with isLeft and left-to-right, the last row shows only its left page.
		// Every other row shows both pages.
		if (!isLeft) {
			if (position == 0) {
				setOne(position, holder, right, 0);
			} else if (position == pages.length / 2 - 1) {
				setOne(position, holder, left, 0);
			} else {
				setBoth(position, holder, left, right);
			}
		} else {
			if (isRightToLeft) {
				if (position == 0) {
					setOne(position, holder, right, 1);
				} else {
					setBoth(position, holder, left, right);
				}
			} else {
				if (position == pages.length / 2 - 1) {
					setOne(position, holder, left, 0);
				} else {
					setBoth(position, holder, left, right);
				}
			}
		}

		// For example, left-to-right at position 3 this is {5, 6}.
		holder.getPageLayout().getImageLayer()
				.setPageIndex(new int[] { getIssueIndex(position), getIssueIndex(position) + 1 });

		// setOne and setBoth assign state 1 once a page's bitmap has been obtained, so markers
		// appear only for pages that have loaded; 0 is the left marker and 1 the right.
		if (left != null && left.getState() == 1) {
			FavoriteLayerView favoriteView = holder.getPageLayout().getFavoriteView();
			favoriteView.setFavorite(0, left.isFavorite());
			favoriteView.setPageRect(holder.getPageLayout().getImageLayer().getBounds());
		}
		if (right != null && right.getState() == 1) {
			FavoriteLayerView favoriteView = holder.getPageLayout().getFavoriteView();
			favoriteView.setFavorite(1, right.isFavorite());
			favoriteView.setPageRect(holder.getPageLayout().getImageLayer().getBounds());
		}

		refreshHolder(holder);

		return convertView;
	}

	@Override
	public int getIssueIndex(int position) {
		int result;
		// Right-to-left counts from the end: with 10 slots, position 0 gives 8 and position 4
		// gives 0. Left-to-right gives 2p-1, so position 3 gives 5; position 0 is pinned to 0 only
		// when isLeft is false, otherwise it yields -1.
		if (isRightToLeft) {
			int count = pages.length - 2;
			result = count - (position * 2);
		} else {
			result = (!isLeft && (position == 0)) ? 0 : position * 2 - 1;
		}
		return result;
	}

	public int getPosition(int issueIndex) {
		int result;
		// Right-to-left with 10 slots, issue 5 maps to (10-2-5)/2 = 1 by integer division.
		// Left-to-right, Math.round rounds halves up, so issue 5 gives 3, matching
		// getIssueIndex(3) = 5, and issue 4 gives 2.
		if (isRightToLeft) {
			int pageIndex = pages.length - 2 - issueIndex;
			result = pageIndex / 2;
		} else {
			float index = (float) issueIndex / 2;
			result = Math.round(index);
		}
		return result;
	}

	public Page getPage(int issueIndex) {
		return pages[pageIndexFromIssue(issueIndex)];
	}

	/**
	 * The slot comes from the page's own number, so a number outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int setPage(Page page) {
		int pageIndex = pageIndexFromIssue(page.getNumber());
		pages[pageIndex] = page;
		return pageIndex;
	}

	// Maps an issue page index to the slot in the pages array
	private int pageIndexFromIssue(int issueIndex) {
		// Left-to-right, issue n lives in slot n+1; right-to-left with 10 slots, issue 0 lives in
		// slot 8 and issue 8 in slot 0.
		return isRightToLeft ? pages.length - 2 - issueIndex : issueIndex + 1;
	}

	public void clear(int startIssueIndex, int endIssueIndex) {
		int pageStart;
		// The right-to-left mapping runs backwards, so the end issue yields the lower slot and the
		// bounds are swapped.
		if (isRightToLeft) {
			pageStart = pageIndexFromIssue(endIssueIndex);
		} else {
			pageStart = pageIndexFromIssue(startIssueIndex);
		}
		int pageIndexFromIssue;
		if (isRightToLeft) {
			pageIndexFromIssue = pageIndexFromIssue(startIssueIndex);
		} else {
			pageIndexFromIssue = pageIndexFromIssue(endIssueIndex);
		}
		// Arrays.fill excludes its end index, so left-to-right clear(2, 5) nulls slots 3 to 5 and
		// keeps slot 6. If either slot is out of range nothing is cleared, but a collection is
		// still requested.
		if ((pageStart >= 0) && (pageStart < pages.length) && (pageIndexFromIssue >= 0)
				&& (pageIndexFromIssue < pages.length)) {
			Arrays.fill(pages, pageStart, pageIndexFromIssue, null);
		}
		System.gc();
	}

	private void setOne(int position, PageViewHolder holder, Page page, int index) {

		// The image layer always receives two entries; only entry index is filled and the other
		// stays null.
		Bitmap[] bmps = new Bitmap[2];

		String largeImageFileName;
		// The assignments short-circuit, so a null page, file name or bitmap skips to the
		// placeholder.
		if (page != null && (largeImageFileName = page.getLargeFileName()) != null
				&& (bmps[index] = bmt.getBitmap(largeImageFileName)) != null) {
			page.setState((byte) 1);
			StatsCollector.getInstance().setCurrentPageId(page.getId());
			setLinksLayoutViewgroup(page, holder, 1, false, null);
			// With 10 slots the total shown is 9 when isLeft is set and 10 otherwise.
			int pageCount = isLeft ? (pages.length - 1) : pages.length;
			holder.getPageName().setText(page.getName() + " / " + pageCount);

			holder.getPageBack().setVisibility(View.VISIBLE);
		} else {
			bmps[index] = empty;
		}
		holder.getPageLayout().getImageLayer().setSrc(bmps);
	}

	private void setBoth(int position, PageViewHolder holder, Page left, Page right) {

		Bitmap[] bmps = new Bitmap[2];

		if (left != null && right != null) {
			if (left.getLargeFileName() != null) {
				right.getLargeFileName();
			}
		}

		String leftLargeImageFileName;
		String rightLargeImageFileName;
		// Both bitmaps must load; if only the right one fails, the already loaded left bitmap in
		// bmps[0] is replaced by the placeholder too.
		if (left != null && right != null && (leftLargeImageFileName = left.getLargeFileName()) != null
				&& (rightLargeImageFileName = right.getLargeFileName()) != null
				&& (bmps[0] = bmt.getBitmap(leftLargeImageFileName)) != null
				&& (bmps[1] = bmt.getBitmap(rightLargeImageFileName)) != null) {

			left.setState((byte) 1);
			right.setState((byte) 1);
			// Only the left page's id is reported. Orientation 2 makes the layer span two page
			// widths.
			StatsCollector.getInstance().setCurrentPageId(left.getId());
			setLinksLayoutViewgroup(left, holder, 2, false, null);

			// The right page's links go onto the same layer. A link whose right and bottom are
			// both exactly zero (an absolute value below Float.MIN_VALUE) is widened to the left
			// page's full size.
			if (right.getLinksSize() > 0) {
				LinksLayerViewgroup linkView = holder.getPageLayout().getLinksLayer();
				linkView.setBounds(right.getLargeViewWidth() * 2, right.getLargeViewHeight());
				int count = right.getLinksSize();
				for (int i = 0; i < count; i++) {
					Link link = right.getLinkAt(i);
					RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
					if (Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE) {
						linkRect.right = left.getLargeViewWidth();
						linkRect.bottom = left.getLargeViewHeight();
					}
					Action action;
					if (link.getType() == 4) {
						action = new GotoPageAction(context, link);
						int pageNumber = ((PageLink) link).getPageNumber();
						((GotoPageAction) action).setPageNumber(pageNumber);
					} else {

						if (link.getType() == 12) {
							((RolloverLink) link).setLinks(right.getLinksAsList());
						}

						action = link.getDefaultAction(context);
					}
					// left is non-null throughout this branch, so every non-null action is flagged
					// as a right-page action.
					if (action != null) {
						if (left != null) {

							linkView.setLeft(true);
							action.setRightPageActionFlag(true);
						}
					}

					LinkActivator linkActivator = new LinkActivator(action, link, linkRect,
							right.getLargeViewWidth());
					linkView.addLink(linkActivator);
				}
			}

			// Both pages are non-null here, so with 10 slots and isLeft false the label reads like
			// "4 - 5 / 10".
			StringBuffer sb = new StringBuffer();
			if (left != null) {
				sb.append(left.getName());
			}

			if (right != null) {
				if (left != null) {
					sb.append(" - ");
				}
				sb.append(right.getName());
			}

			if (left != null || right != null) {
				sb.append(" / ");
				sb.append(String.valueOf(isLeft ? (pages.length - 1) : pages.length));
				holder.getPageName().setText(sb.toString());
			}
			holder.getPageBack().setVisibility(View.VISIBLE);
		} else {
			bmps[0] = empty;
			bmps[1] = empty;
		}
		holder.getPageLayout().getImageLayer().setSrc(bmps);
	}

	/**
	 * Returns the holder kept by refreshHolder, which need not be the row bound most recently.
	 */
	public PageViewHolder getHolder() {
		return holder;
	}
}
