/*
 * Gives static lookups of server URLs from string resources and a lazily created singleton. The
 * singleton keeps the currently selected issue and a set of issue ids whose help has been marked
 * as shown.
 */
package com.galtero;

import android.content.Context;

import com.galtero.downloader.IssueCache;
import com.galtero.structure.Issue;
import com.cydador.landscapearchitectbusiness.R;

import java.util.HashSet;
import java.util.Set;

public class Config {
	
	// the title height
	public static final int TITLE_HIEGHT = 48;
	
	// portrait
	public static final int ORIENTATION_PORTRAIT = 1;
	
	// landscape
	public static final int ORIENTATION_LANDSCAPE = 2;
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Config instance = null;
	/**
	 * Holds issue ids passed to setShowHelp until resetShowHelpTable clears them; isShowHelp
	 * reports membership.
	 */
	private Set<Integer> isShowHelps = new HashSet<Integer>(); 

	private Issue currentSelectedIssue = null;
	
	private Config() {
		
	}
	
	public static Config getInstance() {
		if (instance == null)
			instance = new Config();
		return instance;
	}
	
	public static String getGlobalUrl (Context c) {
		return c.getResources().getString(R.string.GLOBAL_URL);
	}

	public static String getContentsUrl (Context c) {
		return c.getResources().getString(R.string.CONTENTS_URL);
	}

	public static String getAdvertisersUrl (Context c) {
		return c.getResources().getString(R.string.ADVERTISERS_URL);
	}
	
	public static String getBaseUrl(Context c) {
		return c.getResources().getString(R.string.BASE_URL);
	}
	
	public static String getArchiveUrl(Context c) {
		return c.getResources().getString(R.string.ARCHIVE_URL);
	}
	
	public Issue getCurrentSelectedIssue() {
		return currentSelectedIssue;
	}

	public void setCurrentSelectedIssue(Issue currentSelectedIssue) {
		this.currentSelectedIssue = currentSelectedIssue;
	}

	public boolean isShowHelp(int issueId) {
		return this.isShowHelps.contains(issueId);
	}

	public void setShowHelp(int issueId) {
		if (!this.isShowHelps.contains(issueId))
			this.isShowHelps.add(issueId);
	}
	
	public void resetShowHelpTable() {
		this.isShowHelps.clear();
	}
	
	public static String getHardCodedPublicationUrl(Context c) {
		return c.getResources().getString(R.string.PUBLICATION_URL);
	}
	
	public static String getPublicationUrl(int iid) {
		// Reads the publication URL from the cached issue for this id.
		Issue iss = IssueCache.getInstance().get(iid);
		return iss.getPublicationUrl();
	}
	
	public static String formAbsoluteUrl(int issueid, String relativeLinkUrl) {
		StringBuilder sb = new StringBuilder();
		Context ct = GalteRoApplication.getInstance();
		if(!relativeLinkUrl.startsWith("http://") && !relativeLinkUrl.startsWith("https://")) {
			// A leading slash gets BASE_URL in front, e.g. "/img/a.png" becomes BASE_URL +
			// "/img/a.png"; any other relative link gets PUBLICATION_URL, with no separator added.
			if(relativeLinkUrl.startsWith("/")) {
				sb.append(ct.getResources().getString(R.string.BASE_URL));
			}
			else {
				sb.append(getHardCodedPublicationUrl(GalteRoApplication.getInstance()));
			}
		}
		sb.append(relativeLinkUrl);
		return sb.toString();
	}
	
	public static String getAuthBaseUrl() {
		Context c = GalteRoApplication.getInstance();
		return c.getResources().getString(R.string.AUTHORIZATIONBASE_URL);
	}
}
