/*
 * Downloads a keywords XML document with the given cookie into memory, parses the issue header and
 * one entry per page, and replaces the issue's rows in the offline and offline_keywords tables
 * with the result. The completion callback filters on the group id from the constructor and then
 * detaches from the shared downloader, so each instance serves one request. The listener hears of
 * failure when the download fails, the parse throws or no keywords element appears, and of success
 * only after the database transaction has committed.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads the offline-search keywords of an issue (BASE_URL + the issue's offline_search) and
 * stores them in the "offline" and "offline_keywords" tables that the offline search reads.
 * It starts in the constructor.
 */
public class OfflineSearchKeywordsLoader implements IOnDownloadToMemoryCompleteListener {

	private int issueId;
	private IOnOfflineSearchDataLoadCompleted listener;
	private ParallelDownloader mDL;
	private int groupId = -1;

	public OfflineSearchKeywordsLoader(int issueId, String url, Context appContext, IOnOfflineSearchDataLoadCompleted listener, String cookie) {
		this.issueId = issueId;
		this.listener = listener;
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(this);
		// The listener is registered before the request is queued, so a completion reported right
		// away is still matched against groupId.
		groupId = mDL.downloadToMemoryWithCookies(url, null, cookie);
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		final KeywordsServerPresentation data = new KeywordsServerPresentation(issueId);
		final ArrayList<KeywordsServerPresentation.PageKeywords> pages = new ArrayList<KeywordsServerPresentation.PageKeywords>();
		// Success requires a keywords element; a well-formed reply without one, such as an error
		// page, is treated as failure.
		final boolean[] isKeywords = new boolean[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes at) {
					if ("keywords".equals(qName)) {
						isKeywords[0] = true;
						data.setIssueName(at.getValue("issue_name"));
						data.setPublicationName(at.getValue("publication_name"));
					} else if ("page".equals(qName)) {
						KeywordsServerPresentation.PageKeywords p = data.new PageKeywords();
						// A missing index attribute makes parseInt throw, which ends the parse and
						// reports failure.
						p.setPageIndex(Integer.parseInt(at.getValue("index")));
						p.setPicUrl(at.getValue("pic_url"));
						p.setTitle(at.getValue("title"));
						p.setKeywords(at.getValue("keywords"));
						pages.add(p);
					}
				}
			});
		} catch (Exception e) {
			// Any parse error discards the whole reply, including pages already read.
			isKeywords[0] = false;
		}
		if (!isKeywords[0]) {
			listener.onOfflineSearchDataLoadFailed(issueId);
			return;
		}
		data.setPages(pages);

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String[] idArg = new String[] { String.valueOf(issueId) };
		db.beginTransaction();
		try {
			// Child rows are deleted before the header row; with the inserts in the same
			// transaction, a reader never sees a mix of old and new rows, and a throw before
			// setTransactionSuccessful rolls everything back.
			db.delete("offline_keywords", "id=?", idArg);
			db.delete("offline", "id=?", idArg);
			ContentValues cv = new ContentValues();
			cv.put("id", issueId);
			cv.put("issuename", data.getIssueName());
			cv.put("pubname", data.getPublicationName());
			db.insert("offline", null, cv);
			for (KeywordsServerPresentation.PageKeywords p : pages) {
				// The same ContentValues is reused; clearing it drops the header columns before
				// each page row.
				cv.clear();
				cv.put("id", issueId);
				cv.put("pageidx", p.getPageIndex());
				cv.put("picurl", p.getPicUrl());
				cv.put("title", p.getTitle());
				cv.put("keywords", p.getKeywords());
				db.insert("offline_keywords", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Called after the commit, so the listener can read the stored keywords at once.
		listener.onOfflineSearchDataLoadCompleted(data);
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		listener.onOfflineSearchDataLoadFailed(issueId);
	}
}
