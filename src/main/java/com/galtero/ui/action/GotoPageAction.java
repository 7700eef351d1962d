/*
 * Moves the reader to a given page of an issue. Inside a PageActivity it jumps in place. From any
 * other Activity it stores the page as current, starts a new PageActivity with issue, page and
 * jump-source extras, and finishes the caller. setPageNumber, and for that second path
 * setActionParentIds, must be called before action.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtero.PageActivity;
import com.galtero.db.CurrentPageHelper;
import com.galtero.structure.links.Link;

public class GotoPageAction extends Action{

	protected int mPageNumber;

	protected int magazineId, issueId;	
	
	public GotoPageAction( Context context, Link par ) {
		super( context, par );
	}
	
	public void setPageNumber( int pageNumber ){
		this.mPageNumber = pageNumber;
	}
	
	public int getPageNumber(){
		return mPageNumber;
	}

	public void setActionParentIds( int magazineId, int issueId){
		this.magazineId = magazineId;
		this.issueId = issueId;
	}

	
	@Override
	public void action() {
		
		// A context that is not an Activity gets no navigation at all.
		if (context instanceof PageActivity) {
			PageActivity.jumpToPage( (PageActivity) context, mPageNumber, "page");
		} else
			if (context instanceof Activity) {
				
				Intent intent = new Intent(context, PageActivity.class);
				CurrentPageHelper pageHelper = CurrentPageHelper.getInstance( context );
				// The page is saved with this magazine and issue's existing authorization
				// preferences before the new activity starts.
				pageHelper.postCurrentPage(magazineId, issueId, mPageNumber, pageHelper.getCurrentAuthorizationPreferences(magazineId, issueId));
				intent.putExtra("issueId", issueId);
				intent.putExtra("pageNum", mPageNumber);
				// Flags the page-jump report as already sent and names its source as page.
				intent.putExtra("isPageJumpReportSent", true);
				intent.putExtra("PageJumpSource", "page" );
				((Activity) context).startActivity(intent);
				((Activity) context).finish();
			}				
		
	}

}
