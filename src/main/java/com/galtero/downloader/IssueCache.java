/*
 * A single shared store of structure.Issue objects keyed by id, with insertion order kept in a
 * separate key list so the cache can be walked as an Iterator. reset() rewinds the walk, and a
 * flag records whether covers need downloading.
 */
package com.galtero.downloader;

import android.util.SparseArray;

import com.galtero.structure.Issue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IssueCache implements Iterator<Issue> {
	private final String LOG_TAG = getClass().getName().toString();
	private boolean coversDownloadNeeded;
	private static IssueCache instance;
	private SparseArray<Issue> issues;
	private List<Integer> keys;
	private int index;
	
	private IssueCache() {
		issues = new SparseArray<Issue>();
		keys = new ArrayList<Integer>();
		index = 0;
	}
	
	public static IssueCache getInstance() {
			if(instance == null)
				instance = new IssueCache();
		return instance;
	}
	
	public boolean getDownloadCovers() {
		return coversDownloadNeeded;
	}

	public void setDownloadCovers(boolean needDl) {
		coversDownloadNeeded = needDl;
	}

	
	public void put(Issue in) {
		int id = in.getId();
		issues.put(id, in);
		keys.add(id);
	}

	public void reset() {
		index = 0;
	}

	@Override
	public boolean hasNext() {
		return index < issues.size();
	}

	@Override
	public Issue next() {
		Issue n = issues.get(keys.get(index));
		index++;
		return n;
	}

	/**
	 * Unlike the usual Iterator.remove, this empties the whole cache and rewinds the index.
	 * IssueListDownloader calls it before refilling the cache with new covers.
	 */
	@Override
	public void remove() {
		issues.clear();
		index = 0;
		keys.clear();
	}
	
	public Issue get(int key) {
		return issues.get(key);
	}

}
