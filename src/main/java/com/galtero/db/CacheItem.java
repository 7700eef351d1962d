/*
 * Holds one cached row of the current_page table: a mid, an issue id, the last page number and the
 * authorization preferences stored for that issue. Page number and preferences can change, so a
 * cached entry is updated in place before it is written back.
 */
package com.galtero.db;

import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;

/**
 * Cache item
 * 
 */
class CacheItem {
	private int mid;
	private int issueId;
	private int pageNumber;
	private AuthorizationPreferences issueAuthPreferences;
	
	
	public CacheItem(int mid, int issueId, int pageNumber, AuthorizationPreferences issueAuthPreferences)
    {
        this.mid = mid;
        this.issueId = issueId;
        this.pageNumber = pageNumber;
        this.issueAuthPreferences = issueAuthPreferences;
    }
	public int getMid()
	{
		return mid;
	}	
	public int getIssueId()
	{
		return issueId;
	}	
	public int getPageNumber()
	{
		return pageNumber;
	}
	public AuthorizationPreferences getAuthPreferences()
	{
		return issueAuthPreferences;
	}
	
	public void setAuthorizationPreferences(AuthorizationPreferences authPreferences)
	{
		this.issueAuthPreferences = authPreferences;
	}
	
	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}
	
	/**
	 * Two items match only when mid, issue id and page number are equal and their preferences are
	 * both null or equal by their own equals.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj instanceof CacheItem)
		{
			CacheItem item = (CacheItem)obj;
			if(item.mid == this.mid && item.issueId == this.issueId && item.pageNumber == this.pageNumber)
			{
				if(this.issueAuthPreferences == null && item.issueAuthPreferences == null ||
					this.issueAuthPreferences != null && this.issueAuthPreferences.equals(item.issueAuthPreferences))
					result = true;				
			}
		}
		return result;
	}
}
