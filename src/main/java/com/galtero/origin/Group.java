/*
 * Holds a queue of URLs, handed out one at a time by getNextUrl, together with settings shared by
 * all of them: caching, temporary or persistent storage, in-memory loading, UUID naming, a
 * subfolder, a cookie string, an issue id and a caller-supplied object.
 */
package com.galtero.origin;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 *  A set of URLs of any size handled as one download group.
 */
class Group {

	private int gid;
	private LinkedList<String> urls;
	private boolean cacheable;
	private boolean temporaryCache;
	private boolean loadToMemory;
	private boolean uuid;
	private int issueId;
	private Object userObject;
	private String cookieString;
	private String localPathFragment;
	
	/**
	 * The list is copied, so later changes to the caller's list do not affect the queue; the
	 * defaults are cacheable, temporary storage, UUID naming and no subfolder.
	 */
	public Group(List<String> urls, Random rng, int issueId) {
		gid = -1;
		this.urls = null;
		userObject = null;
		cacheable = true;
		temporaryCache = true;
		this.urls = new LinkedList<String>(urls);
		loadToMemory  = false;
		uuid = true;
		gid = generateGroupId(rng);
		this.issueId = issueId;
		cookieString = null;
		localPathFragment = "";
	}
	
	/**
	 * Returns an id from 0 to Integer.MAX_VALUE - 2, so it is never negative; ids are not checked
	 * for uniqueness across groups.
	 */
	private int generateGroupId(Random rng) {
		return rng.nextInt(Integer.MAX_VALUE - 1);
	}
	
	public int getListSize() { return urls.size(); }
	public void setUserObject(Object o) { userObject = o; }
	public Object getUserObject() { return userObject; }
	public int getId() { return gid; }
	
	/**
	 * Removes and returns the head URL, or null once the queue is empty, so getListSize falls by
	 * one with each URL returned.
	 */
	public String getNextUrl() {
		String rt = null;
		if (urls.size() > 0) {
			rt = urls.remove();
		}
		return rt;
	}
	
	/**
	 *  Set the cache-ability of whole group
	 *  @param c set to true if group should be cached 
	 */
	public void setCacheable(boolean c) { cacheable = c; }
	public boolean isCacheable() { return cacheable; }
	
	public int getIssueId() { return issueId; }
	public boolean isTemporaryCached() { return temporaryCache; }
	public void setTemporaryCached(boolean temporaryCache) {
		this.temporaryCache = temporaryCache;
	}
	
	public void setCookieString( String cookieString )
	{
		this.cookieString = cookieString;
	}
	
	public String getCookieString()
	{
		return cookieString;
	}
	
	/**
	 * Turns off both caching flags; a later setCacheable(true) can turn caching back on.
	 */
	public void setMemoryLoadMode() {
		loadToMemory = true;
		temporaryCache = false;
		cacheable = false;
	}
	public boolean isLoadToMemory() { return loadToMemory; }
	
	public void setLocalPathFragment(String s)
	{
		localPathFragment = s;
	}
	public String getLocalPathFragment()
	{
		return localPathFragment;
	}
	
	public void setUUID(boolean uuid){
		this.uuid = uuid;
	}
	public boolean isUUID(){
		return uuid;
	}
}
