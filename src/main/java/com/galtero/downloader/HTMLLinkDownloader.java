/*
 * Starts a persistent one-file download of the link's URL into a per-page folder through the
 * shared ParallelDownloader, then records the local path on the link and in the html_link table.
 * The download callbacks filter on the group id returned by start, and their outcome is posted to
 * a Handler, so IOnDownloadHTMLListener callbacks run on the constructing thread. The database
 * handle is supplied by the caller and is used for the single insert.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.HTMLLink;

import java.util.ArrayList;

/**
 * Downloads the HTML file of an HTML link (type 19) persistently to &lt;files&gt;/html&lt;pageId&gt;/,
 * records the local path in html_link and on the link, and reports to IOnDownloadHTMLListener
 * callbacks on the thread that built it.
 */
public class HTMLLinkDownloader implements Handler.Callback, IOnDownloadCompleteListener {

	private static final int MSG_HTMLDOWNLOADCOMPLETED = 111121;
	private static final int MSG_HTMLDOWNLOADFAILED = 111122;

	private HTMLLink link;
	private int issueId, pageId;
	private SQLiteDatabase db;
	private ParallelDownloader mPd;
	private Handler mHandler;
	/**
	 * -1 before start and after the group finishes, so a repeated callback for the same group is
	 * ignored.
	 */
	private int loadGroupId = -1;
	private ArrayList<IOnDownloadHTMLListener> mListeners = new ArrayList<IOnDownloadHTMLListener>();

	public HTMLLinkDownloader(HTMLLink link, int issueId, int pageId, SQLiteDatabase db) {
		this.link = link;
		this.issueId = issueId;
		this.pageId = pageId;
		this.db = db;
		mPd = ParallelDownloader.getInstance();
		mHandler = new Handler(this);
	}

	public void addHTMLListener(IOnDownloadHTMLListener l) {
		mListeners.add(l);
	}

	public void removeHTMLListener(IOnDownloadHTMLListener l) {
		mListeners.remove(l);
	}

	/**
	 * Returns the downloader's group id; for pageId 7 the file is stored under the subfolder
	 * "/html7".
	 */
	public int start() {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(link.getUrl());
		mPd.addListener(this);
		loadGroupId = mPd.downloadGroupPersistentlyWithLocal(urls, issueId, null, "/html" + pageId);
		return loadGroupId;
	}

	/**
	 * Runs after LinkDownloader has committed its transaction; the link id is set by then.
	 */
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId != loadGroupId)
			return;
		loadGroupId = -1;
		mPd.removeListener(this);
		// The link gets its local path before the row is written and before listeners are told, so
		// they see the stored file.
		link.setResourseUrl(dsi.local);
		ContentValues cv = new ContentValues();
		cv.put("hiid", issueId);
		cv.put("hpid", pageId);
		cv.put("hlink_id", link.getId());
		cv.put("html_resourse", dsi.local);
		// With CONFLICT_REPLACE a row clashing on a unique key is replaced instead of failing the
		// insert, so downloading the same link again overwrites its record.
		db.insertWithOnConflict("html_link", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		mHandler.obtainMessage(MSG_HTMLDOWNLOADCOMPLETED).sendToTarget();
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId != loadGroupId)
			return;
		loadGroupId = -1;
		mPd.removeListener(this);
		mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED).sendToTarget();
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Iterates a copy so a listener can remove itself during its callback.
		IOnDownloadHTMLListener[] current = mListeners.toArray(new IOnDownloadHTMLListener[mListeners.size()]);
		for (IOnDownloadHTMLListener l : current) {
			if (msg.what == MSG_HTMLDOWNLOADCOMPLETED)
				l.onHtmlLinkLoaded();
			else
				l.onHtmlLinkLoadFailed();
		}
		return true;
	}
}
