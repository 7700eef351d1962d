/*
 * Holds one issue's description and its page list. The scalar fields are filled through setters
 * and travel through asByteArray and fromByteArray, while the pages, add-ons and their special
 * pages come from the database through setPages(), which fromByteArray calls last. setPageLimits
 * then trims the page array in place for a preview, and getIndexByPageId maps ids to indexes in
 * whatever array is current. Page, SearchType and Background are inner classes, so each needs an
 * Issue instance to be created.
 */
package com.galtero.origin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Issue description from the issue XML. The page attributes are kept only in the "pages" and
 * "specpages" tables, so setPages() and fromByteArray() build the page list from there.
 * asByteArray and fromByteArray use a fixed binary layout for the "issues" table.
 */
public class Issue {

	/**
	 * Column order is positional: readPage reads indexes 0 to 12 and callers read the type at
	 * index 13, so reordering or inserting a column breaks both.
	 */
	private static final String[] PAGE_COLUMNS = new String[] {"id", "url", "pdf", "thumb", "sequential_page",
		"sequence", "name", "width", "height", "xml", "contentType", "iphoneImage", "cornerMessage", "type"};

	/**
	 * null until setPages runs; getPagesSize() then gives 0 and getPageAt throws.
	 */
	private Page[] mPages = null;
	private Page mLeftAddon = null;
	private Page mRightAddon = null;
	private SearchType[] mSearchTypes = null;
	private Background mBackground = null;

	private int mIssueId;
	private int mMagazineId;
	private int mPrinterId;
	private int mPublisherId;
	private String mIssueName = "";
	private String mPublicationName = "";
	private String mPublisherMail = "";
	private boolean mRightToLeft;
	private String mOfflineSearch = "";
	private String mNewsText = "";
	private String mNewsUrl = "";
	private String mNewsIconUrl = "";
	private boolean mOmnitureActive;
	private String mOmnitureReportSuite = "";

	// Read only by the server's own viewers; kept as parsed.
	private boolean mByPassed, mLinkWindowsOnZoom, mDisablePresentlinks, mDisableAutohidelink, mPageSlop,
		mShowShadow, mDisableSeo, mSideArrows, mBookmarkActive, mCircular, mAutohidelink, mPresentLinks,
		mFlipAnimationActive, mFlipAudioActive, mRollOverAudioActive, mReverse, mArrowFlip, mSubscription,
		mHidePresentationPages;
	/**
	 * Like the flags above, these are not part of asByteArray's layout, so an issue rebuilt with
	 * fromByteArray has them at their defaults.
	 */
	private int mFlipSpeed, mThumbBackgroundColor, mThumbRolloverColor, mBlkColor, mImagesWidth, mImagesHeight,
		mLeftPages, mRightPages, mZoomType, mContentsType, mAdvertisersType, mToolbarType;
	private String mAnalyticsURL, mItemTarget, mVerticalPosition, mDomain, mVisitorId, mSubscribeThumb;

	/*
	 * 
	 * PAGE methods
	 */

	public int getPagesSize() {
		return mPages==null?0:mPages.length;
	}

	/**
	 * No null check beyond the array: an index outside 0..getPagesSize()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Page getPageAt(int i) {
		return mPages[i];
	}

	public Page getLeftAddon() {
		return mLeftAddon;
	}

	public Page getRightAddon() {
		return mRightAddon;
	}

	/**
	 * Page index 0.. for pages, -1 for the left add-on and -2 for the right one, as in
	 * IssueDownload.getIdByIndex. An unknown id gives -1.
	 */
	public int getIndexByPageId(int pageId) {
		// Regular pages are scanned first, so a page id that matches a page wins over an add-on
		// with the same id.
		for (int i = 0; i < getPagesSize(); i++)
			if (mPages[i].mId == pageId)
				return i;
		// The left add-on is not compared here; its id, like any id not found, falls through to
		// -1.
		if (mRightAddon != null && mRightAddon.mId == pageId)
			return -2;
		return -1;
	}

	/**
	 * Keeps only the preview pages [begin, begin+count). Index 0 then is the first preview page.
	 * The left add-on stays only when the preview starts at the first page, the right add-on only
	 * when it reaches the last.
	 */
	public void setPageLimits(int begin, int count) {
		// Clamps the end to the page count. With 10 pages, begin 2 and count 3, end is 5: the left
		// add-on is dropped because begin > 0, the right one because 5 < 10, and pages 2, 3 and 4
		// remain. With begin 0 and count 20, end is 10 and both add-ons stay.
		int end = Math.min(begin + count, getPagesSize());
		if (begin > 0)
			mLeftAddon = null;
		if (end < getPagesSize())
			mRightAddon = null;
		// copyOfRange works on the current array, so a second call trims the already trimmed
		// pages, with begin counted from their new index 0.
		mPages = Arrays.copyOfRange(mPages, begin, end);
	}

	/**
	 * Builds the pages of this issue from the "pages" table, ordered by sequential page: type 0
	 * rows are the pages, -1 the left add-on, -2 the right add-on. Each page gets its special
	 * pages from "specpages", or null when it has none.
	 */
	public void setPages() {
		// Runs synchronously against the readable database on the calling thread.
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		ArrayList<Page> pages = new ArrayList<Page>();
		// Reset so that a rebuild without add-on rows does not keep add-ons from an earlier call.
		mLeftAddon = null;
		mRightAddon = null;
		// Ordering by sequential page, then sequence, makes the array order the reading order of
		// the issue.
		Cursor cs = db.query("pages", PAGE_COLUMNS, "iid=?", new String[] {String.valueOf(mIssueId)},
				null, null, "sequential_page, sequence");
		while (cs.moveToNext()) {
			Page p = readPage(cs);
			// Any type other than -1 or -2 is treated as a regular page; if several rows share -1
			// or -2, the last one read becomes that add-on.
			int type = cs.getInt(13);
			if (type == -1) {
				p.mPageType = "left";
				mLeftAddon = p;
			} else if (type == -2) {
				p.mPageType = "right";
				mRightAddon = p;
			} else {
				p.mPageType = "page";
				pages.add(p);
			}
		}
		// The page cursor is closed before the special-page queries below open their own cursors.
		cs.close();
		mPages = new Page[pages.size()];
		pages.toArray(mPages);

		// Special pages are read afterwards, one "specpages" query per page and per add-on.
		for (Page p : pages)
			readInterstitials(db, p);
		if (mLeftAddon != null)
			readInterstitials(db, mLeftAddon);
		if (mRightAddon != null)
			readInterstitials(db, mRightAddon);
	}

	private void readInterstitials(SQLiteDatabase db, Page parent) {
		// Copy, because PAGE_COLUMNS is static and shared with setPages; renaming column 13 in
		// place would make every later "pages" query ask for specpagetype.
		String[] cols = Arrays.copyOf(PAGE_COLUMNS, PAGE_COLUMNS.length);
		cols[13] = "specpagetype";
		Cursor cs = db.query("specpages", cols, "iid=? AND parent=?",
				new String[] {String.valueOf(mIssueId), String.valueOf(parent.mId)}, null, null, "sequence");
		// Empty when the page has none (PageActivity passes the cover's array on unchecked).
		parent.mInterstitials = new Page[cs.getCount()];
		// Rows arrive in sequence order, and the array was sized from getCount(), so it is filled
		// exactly.
		for (int i = 0; cs.moveToNext(); i++) {
			parent.mInterstitials[i] = readPage(cs);
			// Here column 13 is specpagetype, a text value used as the page type instead of the
			// numeric type of "pages".
			parent.mInterstitials[i].mPageType = cs.getString(13);
		}
		cs.close();
	}

	/**
	 * Reads a row laid out as PAGE_COLUMNS. Absent text columns read as null.
	 */
	private Page readPage(Cursor cs) {
		Page p = new Page();
		p.mId = cs.getInt(0);
		p.mPageUrl = cs.getString(1);
		p.mPagePdfUrl = cs.getString(2);
		p.mPageThumbUrl = cs.getString(3);
		p.mSequentialPage = cs.getInt(4);
		p.mSequence = cs.getInt(5);
		p.mPageName = cs.getString(6);
		p.mPageWidth = cs.getInt(7);
		p.mPageHeight = cs.getInt(8);
		p.mPageDescriptionUrl = cs.getString(9);
		p.mContentType = cs.getString(10);
		p.mIPhoneImageUrl = cs.getString(11);
		// Stored as an integer: any non-zero value reads as true, 0 as false.
		p.mCornerMessage = cs.getInt(12) != 0;
		return p;
	}

	/*
	 * 
	 * SEARCH TYPE and BACKGROUND methods
	 */

	public SearchType[] getSearchTypes() {
		return mSearchTypes;
	}

	public void setSearchTypes(SearchType[] searchTypes) {
		mSearchTypes = searchTypes;
	}

	public void setBackgroundDesc(Background bk) {
		mBackground = bk;
	}

	/*
	 * 
	 * SERIALIZATION
	 */

	/**
	 * Layout: issue id, magazine id, printer id, publisher id, issue name, publication name,
	 * publisher mail, right-to-left flag, offline search url, news text, news url, news icon url,
	 * omniture flag and report suite, then a search type count and per type its id, name and url.
	 * Pages are not written: fromByteArray reads them back from the database.
	 */
	public byte[] asByteArray() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeInt(mIssueId);
		oos.writeInt(mMagazineId);
		oos.writeInt(mPrinterId);
		oos.writeInt(mPublisherId);
		// writeUTF throws NullPointerException on null and UTFDataFormatException past 65535
		// encoded bytes; string fields start empty, so only a setter given null breaks this.
		oos.writeUTF(mIssueName);
		oos.writeUTF(mPublicationName);
		oos.writeUTF(mPublisherMail);
		oos.writeBoolean(mRightToLeft);
		oos.writeUTF(mOfflineSearch);
		oos.writeUTF(mNewsText);
		oos.writeUTF(mNewsUrl);
		oos.writeUTF(mNewsIconUrl);
		oos.writeBoolean(mOmnitureActive);
		oos.writeUTF(mOmnitureReportSuite);
		// A null array and an empty one both write a count of 0, which fromByteArray reads back as
		// null.
		if (mSearchTypes == null)
			oos.writeInt(0);
		else {
			oos.writeInt(mSearchTypes.length);
			for (SearchType st : mSearchTypes) {
				oos.writeInt(st.mId);
				oos.writeUTF(st.mName);
				oos.writeUTF(st.mUrl);
			}
		}

		// ObjectOutputStream buffers primitive writes in block data mode; without this flush the
		// tail would be missing from the bytes taken from bos.
		oos.flush();
		bos.flush();
		byte data[] = bos.toByteArray();
		oos.close();
		bos.close();
		return data;
	}

	/**
	 * Reads the layout written by asByteArray, then rebuilds the pages with setPages(). A count of 0
	 * search types gives null.
	 */
	public void fromByteArray(byte[] data) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		// The constructor reads the stream header that ObjectOutputStream writes, so the data must
		// come from asByteArray or the same kind of stream.
		ObjectInputStream ois = new ObjectInputStream(bis);

		// Reads must follow asByteArray's write order exactly; any field added or moved there has
		// to be mirrored here.
		mIssueId = ois.readInt();
		mMagazineId = ois.readInt();
		mPrinterId = ois.readInt();
		mPublisherId = ois.readInt();
		mIssueName = ois.readUTF();
		mPublicationName = ois.readUTF();
		mPublisherMail = ois.readUTF();
		mRightToLeft = ois.readBoolean();
		mOfflineSearch = ois.readUTF();
		mNewsText = ois.readUTF();
		mNewsUrl = ois.readUTF();
		mNewsIconUrl = ois.readUTF();
		mOmnitureActive = ois.readBoolean();
		mOmnitureReportSuite = ois.readUTF();
		// Cleared first so that a count of 0 leaves no search types from an earlier state of this
		// object.
		mSearchTypes = null;
		int s = ois.readInt();
		if (s > 0) {
			mSearchTypes = new SearchType[s];
			for (int i = 0; i < s; i++) {
				mSearchTypes[i] = new SearchType();
				mSearchTypes[i].mId = ois.readInt();
				mSearchTypes[i].mName = ois.readUTF();
				mSearchTypes[i].mUrl = ois.readUTF();
			}
		}
		ois.close();
		bis.close();

		// Comes last because setPages queries by the mIssueId just read; pages, add-ons and
		// special pages therefore come from the database, not from data, and any earlier
		// setPageLimits trim is undone.
		setPages();
	}

	/*
	 * 
	 * ISSUE fields
	 */

	public int getIssueId() {
		return mIssueId;
	}

	public void setIssueId(int id) {
		mIssueId = id;
	}

	public int getMagazineId() {
		return mMagazineId;
	}

	public void setMagazineId(int id) {
		mMagazineId = id;
	}

	public int getPrinterId() {
		return mPrinterId;
	}

	public void setPrinterId(int id) {
		mPrinterId = id;
	}

	public int getPublisherId() {
		return mPublisherId;
	}

	public void setPublisherId(int id) {
		mPublisherId = id;
	}

	public String getIssueName() {
		return mIssueName;
	}

	public void setIssueName(String name) {
		mIssueName = name;
	}

	public String getPublicationName() {
		return mPublicationName;
	}

	public void setPublicationName(String name) {
		mPublicationName = name;
	}

	public String getPublisherMail() {
		return mPublisherMail;
	}

	public void setPublisherMail(String mail) {
		mPublisherMail = mail;
	}

	public boolean isRightToLeft() {
		return mRightToLeft;
	}

	public void setRightToLeft(boolean rtl) {
		mRightToLeft = rtl;
	}

	public String getOfflineSearch() {
		return mOfflineSearch;
	}

	public void setOfflineSearch(String url) {
		mOfflineSearch = url;
	}

	public String getNewsText() {
		return mNewsText;
	}

	public void setNewsText(String text) {
		mNewsText = text;
	}

	public String getNewsUrl() {
		return mNewsUrl;
	}

	public void setNewsUrl(String url) {
		mNewsUrl = url;
	}

	public String getNewsIconUrl() {
		return mNewsIconUrl;
	}

	public void setNewsIconUrl(String url) {
		mNewsIconUrl = url;
	}

	public boolean isOmnitureActive() {
		return mOmnitureActive;
	}

	public void setOmnitureActive(boolean active) {
		mOmnitureActive = active;
	}

	public String getOmnitureReportSuite() {
		return mOmnitureReportSuite;
	}

	public void setOmnitureReportSuite(String suite) {
		mOmnitureReportSuite = suite;
	}

	public void setByPassed(boolean b) { mByPassed = b; }
	public void setLinkWindowsOnZoom(boolean b) { mLinkWindowsOnZoom = b; }
	public void setDisablePresentlinks(boolean b) { mDisablePresentlinks = b; }
	public void setDisableAutohidelink(boolean b) { mDisableAutohidelink = b; }
	public void setPageSlop(boolean b) { mPageSlop = b; }
	public void setShowShadow(boolean b) { mShowShadow = b; }
	public void setDisableSeo(boolean b) { mDisableSeo = b; }
	public void setSideArrows(boolean b) { mSideArrows = b; }
	public void setAnalyticsURL(String s) { mAnalyticsURL = s; }
	public void setFlipSpeed(int i) { mFlipSpeed = i; }
	public void setThumbBackgroundColor(int c) { mThumbBackgroundColor = c; }
	public void setThumbRolloverColor(int c) { mThumbRolloverColor = c; }
	public void setBookmarkActive(boolean b) { mBookmarkActive = b; }
	public void setItemTarget(String s) { mItemTarget = s; }
	public void setCircular(boolean b) { mCircular = b; }
	public void setVerticalPosition(String s) { mVerticalPosition = s; }
	public void setBlkColor(int c) { mBlkColor = c; }
	public void setAutohidelink(boolean b) { mAutohidelink = b; }
	public void setPresentLinks(boolean b) { mPresentLinks = b; }
	public void setImagesWidth(int i) { mImagesWidth = i; }
	public void setImagesHeight(int i) { mImagesHeight = i; }
	public void setFlipAnimationActive(boolean b) { mFlipAnimationActive = b; }
	public void setFlipAudioActive(boolean b) { mFlipAudioActive = b; }
	public void setRollOverAudioActive(boolean b) { mRollOverAudioActive = b; }
	public void setDomain(String s) { mDomain = s; }
	public void setVisitorId(String s) { mVisitorId = s; }
	public void setReverse(boolean b) { mReverse = b; }
	public void setArrowFlip(boolean b) { mArrowFlip = b; }
	public void setLeftPages(int i) { mLeftPages = i; }
	public void setRightPages(int i) { mRightPages = i; }
	public void setZoomType(int i) { mZoomType = i; }
	public void setContentsType(int i) { mContentsType = i; }
	public void setAdvertisersType(int i) { mAdvertisersType = i; }
	public void setToolbarType(int i) { mToolbarType = i; }
	public void setSubscription(boolean b) { mSubscription = b; }
	public void setSubscribeThumb(String s) { mSubscribeThumb = s; }
	public void setHidePresentationPages(boolean b) { mHidePresentationPages = b; }

	/*** PAGE CLASS ***/

	/**
	 * Server-side page descriptor: a page, an add-on ("left", "right") or a special page (element
	 * name of the interstitial, e.g. "Android").
	 */
	public class Page {
		/**
		 * Matches the id column of "pages", and the parent column of "specpages" rows that belong
		 * to this page.
		 */
		private int mId;
		private String mPageType;
		private String mPageUrl;
		private String mPagePdfUrl;
		private String mPageThumbUrl;
		/**
		 * Primary sort key of the page list; mSequence breaks ties between rows with the same
		 * sequential page.
		 */
		private int mSequentialPage;
		private int mSequence;
		private String mPageName;
		private int mPageWidth;
		private int mPageHeight;
		private String mPageDescriptionUrl;
		private String mContentType;
		private String mIPhoneImageUrl;
		private boolean mCornerMessage;
		/**
		 * Set by readInterstitials to one entry per "specpages" row whose parent is this page's
		 * id.
		 */
		private Page[] mInterstitials = null;

		public int getId() {
			return mId;
		}

		public void setId(int id) {
			mId = id;
		}

		public String getPageType() {
			return mPageType;
		}

		public void setPageType(String type) {
			mPageType = type;
		}

		public String getPageUrl() {
			return mPageUrl;
		}

		public void setPageUrl(String url) {
			mPageUrl = url;
		}

		public String getPagePdfUrl() {
			return mPagePdfUrl;
		}

		public void setPagePdfUrl(String url) {
			mPagePdfUrl = url;
		}

		public String getPageThumbUrl() {
			return mPageThumbUrl;
		}

		public void setPageThumbUrl(String url) {
			mPageThumbUrl = url;
		}

		public int getSequentialPage() {
			return mSequentialPage;
		}

		public void setSequentialPage(int n) {
			mSequentialPage = n;
		}

		public void setSequence(int n) {
			mSequence = n;
		}

		public String getPageName() {
			return mPageName;
		}

		public void setPageName(String name) {
			mPageName = name;
		}

		public int getPageWidth() {
			return mPageWidth;
		}

		public void setPageWidth(int w) {
			mPageWidth = w;
		}

		public int getPageHeight() {
			return mPageHeight;
		}

		public void setPageHeight(int h) {
			mPageHeight = h;
		}

		public void setPageDescriptionUrl(String url) {
			mPageDescriptionUrl = url;
		}

		public String getContentType() {
			return mContentType;
		}

		public void setContentType(String type) {
			mContentType = type;
		}

		public String getIPhoneImageUrl() {
			return mIPhoneImageUrl;
		}

		public void setIPhoneImageUrl(String url) {
			mIPhoneImageUrl = url;
		}

		public void setCornerMessage(boolean b) {
			mCornerMessage = b;
		}

		/**
		 * null when the page has no special pages.
		 */
		public Page[] getInterstitials() {
			return mInterstitials;
		}
	}

	/*** SEARCH TYPE CLASS ***/

	public class SearchType {
		/**
		 * Id, name and url make up one search-type record of asByteArray's layout; name and url
		 * start empty so writeUTF always has a value unless a setter passes null.
		 */
		private int mId;
		private String mName = "";
		private String mUrl = "";

		public void setId(int id) {
			mId = id;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}
	}

	/*** BACKGROUND CLASS ***/

	public class Background {
		/**
		 * Set through setBackgroundDesc but not part of asByteArray's layout, so it is not
		 * restored by fromByteArray.
		 */
		private boolean mWithGradient;
		private int mColor1;
		private boolean mKeepStretchRatio;

		public void setWithGradient(boolean b) {
			mWithGradient = b;
		}

		public void setColor1(int color) {
			mColor1 = color;
		}

		public void setKeepStretchRatio(boolean b) {
			mKeepStretchRatio = b;
		}
	}
}
