/*
 * Supplies one page per list position for a portrait page viewer and converts between adapter
 * positions and issue page indexes. getPosition and getIssueIndex are inverses: right-to-left
 * issues reverse the order, and isLeft reserves one extra array slot, which shifts every page by
 * one. getView shows a page's large bitmap only when it loads, marks that page with state 1, and
 * sets up the favorite layer only for pages in that state.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.PageViewLayout;
import com.cydador.landscapearchitectbusiness.R;

import java.util.Arrays;

public class PortraitPageAdapter extends PageAdapter {

	public PortraitPageAdapter(Context context, int issueId, Page[] array, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, array, isLeft, isRightToLeft);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object getItem(int index) {
		return pages[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		PageViewHolder viewHolder = null;
        
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pages_item, parent, false);
			viewHolder = new PageViewHolder(context);
            
			viewHolder.setPageLayout((PageViewLayout)convertView.findViewById(R.id.page_layout));
			viewHolder.setPageName((TextView)convertView.findViewById(R.id.page_name));
			viewHolder.setPageBack((ImageView)convertView.findViewById(R.id.page_back));
			viewHolder.setNewsName((TextView)convertView.findViewById(R.id.page_news_name));
			viewHolder.setNewsIcon((ImageView)convertView.findViewById(R.id.page_news_icon));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PageViewHolder)convertView.getTag();
		}
        
		viewHolder.getPageLayout().setTag(this);
		// The placeholder bitmap stays when the slot is null, the page has no large file name, or
		// its bitmap cannot be loaded.
		Bitmap pageImage = empty;
		Page page = pages[index];
		if (page != null) {
			String name = page.getLargeFileName();
			if (name != null) {
				Bitmap image = null;
				if ( (image = bmt.getBitmap(name)) != null ) {
					page.setState((byte) 1);
					StatsCollector.getInstance().setCurrentPageId(page.getId()); // current page
					setLinksLayoutViewgroup(page, viewHolder, 1, false, null);
					// With isLeft the array holds one slot more than the issue has pages, so the
					// total excludes it; e.g. 6 slots and a page named 3 give "3 / 5".
					int pagesAmount = isLeft ? pages.length - 1: pages.length;
					String pageText = page.getName() + " / " + pagesAmount;
					viewHolder.getPageName().setText(pageText);
					viewHolder.getPageBack().setVisibility(View.VISIBLE);
					pageImage = image;
				}
			}
		}

		viewHolder.getPageLayout().getImageLayer().setSrc(pageImage);
		viewHolder.getPageLayout().getImageLayer().setPageIndex(new int[] {getIssueIndex(index)});
		
		// Checks the stored state rather than this call's bitmap, so a page marked 1 by an earlier
		// call also gets its favorite layer set.
		if ((page != null) && (page.getState() == 1)) {
			FavoriteLayerView sct = viewHolder.getPageLayout().getFavoriteView();
			sct.setFavorite(page.isFavorite());
			sct.setPageRect(viewHolder.getPageLayout().getImageLayer().getBounds());
		}
		
		this.refreshHolder(viewHolder);

		return convertView;
	}

	@Override
	public int getIssueIndex(int position) {
		// Example with 5 slots, right-to-left and isLeft: position 0 gives 4 - 0 - 1 = 3;
		// left-to-right with isLeft, position 0 gives -1, the extra slot.
		if (isRightToLeft) {
			int lastIndex = (pages.length - 1);
			return isLeft ? lastIndex - position - 1: lastIndex - position;
		} 
		return isLeft ? position - 1: position;
	}
	
	@Override
	public int getPosition(int issueIndex) {
		if (isRightToLeft) {
			int lastIndex = (pages.length - 1);
			return isLeft ? lastIndex - issueIndex - 1: lastIndex - issueIndex;
		}
		
		return isLeft ? issueIndex + 1: issueIndex;
	}
	
	@Override
	public Page getPage(int issueIndex) {
		return pages[getPosition(issueIndex)];
	}

	@Override
	public int setPage(Page page) {
		int pos = getPosition(page.getNumber());
		pages[pos] = page;
		return pos;
	}
	
	@Override
	public void clear(final int startIssueIndex, final int endIssueIndex) {
		
		int startPos;
		int endPos;
		
		// In right-to-left order positions fall as issue indexes rise, so the ends are swapped to
		// keep startPos at or below endPos.
		if (isRightToLeft) {
			startPos = getPosition(endIssueIndex);
		} else {
			startPos = getPosition(startIssueIndex);
		}

		if (isRightToLeft) {
			endPos = getPosition(startIssueIndex);
		} else {
			endPos = getPosition(endIssueIndex);
		}
		
        // If either end maps outside the array nothing is cleared; Arrays.fill excludes endPos, so
        // clearing issue indexes 2 to 5 left-to-right without isLeft nulls positions 2, 3 and 4.
        if (startPos >= 0 && startPos < pages.length && endPos >= 0 && endPos < pages.length) {
        	Arrays.fill(pages, startPos, endPos, null);
        }
        
        System.gc();
	}

	@Override
	public PageViewHolder getHolder() {
		return holder;
	}

}
