/*
 * Fetches an XML help description into memory, stores its two image rows for the issue, then
 * downloads the portrait and landscape images listed in the help table and decodes the one
 * matching the current screen orientation. The work is a chain: start queues the XML, its
 * completion or failure calls loadImages, and the image callbacks gather both file paths before
 * reporting. Because loadImages reads the table, rows stored by an earlier run let the images load
 * even when the XML request fails. shutdown cancels whichever group is still pending and detaches
 * from the shared downloader.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the help description of an issue (HELP_URL), keeps it in the "help" table, downloads the
 * portrait image (height > width) and the landscape image and decodes the one for the current
 * orientation. When the description cannot be fetched the rows stored earlier are used.
 */
public class HelpDownloader implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {

	public static interface IOnHelpDownloadCompleteListener {
		public void onHelpDownloadComplete(String portraitFileName, String landscapeFileName, Bitmap currentModeHelpBitmap);
		public void onHelpDownloadFail();
	}

	private int issueId;
	private ParallelDownloader mDL;
	/**
	 * Group ids of the XML request and the image group; -1 means nothing pending, which the
	 * callbacks and shutdown rely on.
	 */
	private int xmlGroupId = -1;
	private int imageGroupId = -1;
	// index 0 portrait, 1 landscape
	private String[] urls = new String[2];
	/**
	 * Local paths of the downloaded images, filled slot by slot as each file completes.
	 */
	private String[] files = new String[2];
	private ArrayList<IOnHelpDownloadCompleteListener> mListeners = new ArrayList<IOnHelpDownloadCompleteListener>();

	public HelpDownloader() {
	}

	/**
	 * Must be set before start; the request URL, the stored rows and the image group all use it.
	 */
	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	public void addListener(IOnHelpDownloadCompleteListener l) {
		mListeners.add(l);
	}

	public void removeListener(IOnHelpDownloadCompleteListener l) {
		mListeners.remove(l);
	}

	public void start() {
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(this);
		xmlGroupId = mDL.downloadToMemory(GalteRoApplication.getInstance().getString(R.string.HELP_URL) + "?id_issue=" + issueId, null);
	}

	/**
	 * Does nothing before start, since mDL is still null; afterwards both pending groups are
	 * removed and the ids reset so late callbacks are ignored.
	 */
	public void shutdown() {
		if (mDL == null)
			return;
		mDL.removeMemoryDownloadListener(this);
		mDL.removeListener(this);
		if (xmlGroupId != -1)
			mDL.removeGroup(xmlGroupId);
		if (imageGroupId != -1)
			mDL.removeGroup(imageGroupId);
		xmlGroupId = imageGroupId = -1;
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != xmlGroupId)
			return;
		xmlGroupId = -1;
		mDL.removeMemoryDownloadListener(this);
		final ContentValues[] rows = new ContentValues[2];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes at) {
					if ("image".equals(qName)) {
						ContentValues cv = new ContentValues();
						cv.put("issueid", issueId);
						cv.put("helpimageurl", at.getValue("url"));
						cv.put("helpimage_width", Integer.parseInt(at.getValue("width")));
						cv.put("helpimage_height", Integer.parseInt(at.getValue("height")));
						// Example: width 768, height 1024 goes to slot 0 (portrait); a square
						// image goes to slot 1.
						rows[cv.getAsInteger("helpimage_height") > cv.getAsInteger("helpimage_width") ? 0 : 1] = cv;
					}
				}
			});
		} catch (Exception e) {
			// A parse error discards both rows, so the stored table is left untouched.
			rows[0] = rows[1] = null;
		}
		// The table is rewritten only when both orientations were found; delete and inserts share
		// a transaction, so a failure before setTransactionSuccessful keeps the old rows.
		if (rows[0] != null && rows[1] != null) {
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.beginTransaction();
			try {
				db.delete("help", "issueid=?", new String[] { String.valueOf(issueId) });
				db.insert("help", null, rows[0]);
				db.insert("help", null, rows[1]);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Runs whether or not new rows were stored, falling back to earlier rows.
		loadImages();
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != xmlGroupId)
			return;
		xmlGroupId = -1;
		mDL.removeMemoryDownloadListener(this);
		loadImages();
	}

	/**
	 * Reads the stored rows of the issue and downloads both images.
	 */
	private void loadImages() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = db.query("help", new String[] { "helpimageurl", "helpimage_width", "helpimage_height" },
				"issueid=?", new String[] { String.valueOf(issueId) }, null, null, null);
		while (c.moveToNext())
			urls[c.getInt(2) > c.getInt(1) ? 0 : 1] = c.getString(0);
		c.close();
		// Without both URLs nothing is downloaded and listeners are told of failure at once.
		if (urls[0] == null || urls[1] == null) {
			callOnFail();
			return;
		}
		mDL.addListener(this);
		imageGroupId = mDL.downloadGroup(new ArrayList<String>(Arrays.asList(urls)), true, issueId);
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId != imageGroupId)
			return;
		for (int i = 0; i < 2; i++) {
			// Each completed file goes to the first empty slot whose URL matches, so two identical
			// URLs still fill both slots.
			if (files[i] == null && urls[i].equals(dsi.url)) {
				files[i] = dsi.local;
				break;
			}
		}
		// The first file to arrive only records its path; reporting waits for the second.
		if (files[0] == null || files[1] == null)
			return;
		imageGroupId = -1;
		mDL.removeListener(this);
		boolean landscape = GalteRoApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Only the image for the current orientation is decoded; decodeFile returns null for an
		// unreadable file, which is reported as failure.
		Bitmap bm = BitmapFactory.decodeFile(files[landscape ? 1 : 0]);
		if (bm == null) {
			callOnFail();
			return;
		}
		IOnHelpDownloadCompleteListener[] current = mListeners.toArray(new IOnHelpDownloadCompleteListener[mListeners.size()]);
		for (IOnHelpDownloadCompleteListener l : current)
			l.onHelpDownloadComplete(files[0], files[1], bm);
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId != imageGroupId)
			return;
		imageGroupId = -1;
		mDL.removeListener(this);
		callOnFail();
	}

	@Override
	public void onNoSDCardListener() {
	}

	/**
	 * Iterates a copy so a listener may remove itself while being called.
	 */
	private void callOnFail() {
		IOnHelpDownloadCompleteListener[] current = mListeners.toArray(new IOnHelpDownloadCompleteListener[mListeners.size()]);
		for (IOnHelpDownloadCompleteListener l : current)
			l.onHelpDownloadFail();
	}
}
