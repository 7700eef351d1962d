/*
 * Loads the links of one page of an issue, plus what those links need, before it reports the page
 * ready. start first tries the links stored in LinkDB. If they and their files are all present,
 * listeners hear at once. Otherwise the page XML is fetched into memory through the shared
 * ParallelDownloader and parsed into the database by LinkFactory. The work that follows fans out
 * to article content, small media icons, and media files to verify or store. Each callback counts
 * down its own pending counter or set, and whichever callback finds all of them empty calls
 * callLoadComplete; failed items are dropped from the list and from LinkDB.
 */
package com.galtero.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LinkDownloader implements IOnDownloadCompleteListener,
		IOnDownloadToMemoryCompleteListener,
		ContentsDownloader.IContentsListener,
		OnMediaLinkVerifyCompleteListener,
		IOnDownloadHTMLListener,
		IOnRolloverLoadedListener {

	private final static String TAG = LinkDownloader.class.getSimpleName();

	public final static int MEDIA_PROCESSING_NONE = 0;
	public final static int MEDIA_PROCESSING_VERIFY = 1;
	public final static int MEDIA_PROCESSING_PERMANENTLYLOAD = 2;

	private int issueId;
	private int pageId;
	private boolean isRight;
	private int index;
	/**
	 * A value of -1 means no group of that kind is running. Download callbacks compare these
	 * against the result's groupId, so results for other users of the shared downloader are
	 * ignored.
	 */
	private int linkLoadGroup = -1;
	private int mediaLoadGroup = -1;
	private int iconLoadGroup = -1;

	/**
	 * The parsed list handed to listeners; failed article and media links are removed from it in
	 * place.
	 */
	private List<Link> mAllLinks;
	private List<ILinkLoadListener> listeners;
	private ParallelDownloader multiLoader;

	/**
	 * Set once from mArticleLinks after parsing, then decremented by every content callback,
	 * whether it succeeded or failed.
	 */
	private int mArticleCount;
	/**
	 * Icons still pending in iconLoadGroup; a failed icon counts down the same as a finished one.
	 */
	private int mMediaIconCount;

	/**
	 * HTML downloads still pending, and whether the page's rollover download is, both counted
	 * down by their callbacks.
	 */
	private int mHtmlLinkCount;
	private boolean isRolloverLinkOnPage = false;


	/**
	 * Fixed at construction, so mMediaLinksToVerify fills only in MEDIA_PROCESSING_VERIFY and
	 * mediaUrls only in MEDIA_PROCESSING_PERMANENTLYLOAD; in any instance at most one of them is
	 * non-empty.
	 */
	private int mediaProcessingMode;

	private ArrayList<ArticleLink> mArticleLinks = new ArrayList<ArticleLink>();
	private ArrayList<Link> mMediaLinksToVerify = new ArrayList<Link>();
	/**
	 * Keyed by absolute URL so a download result's url finds its link; two links with one URL
	 * share a single entry, and the later link wins.
	 */
	private Hashtable<String, Link> mediaUrls = new Hashtable<String, Link>();
	private List<String> mIconUrls = new ArrayList<String>();

	public LinkDownloader(int issueId, int mediaProcessingMode) {
		super();
		this.issueId = issueId;
		this.mediaProcessingMode = mediaProcessingMode;
	}

	/**
	 * Example: pageId 7 and issueId 42 give the PAGE_URL string followed by "?id=7&id_issue=-42",
	 * with the minus sign written before the issue id.
	 */
	public static String generateUrlFrom(int issueId, int pageId) {
		StringBuffer url = new StringBuffer();
		url.append(GalteRoApplication.getInstance().getString(R.string.PAGE_URL));
		url.append("?id=");
		url.append(String.valueOf(pageId));
		url.append("&id_issue=");
		url.append('-');
		url.append(String.valueOf(issueId));
		return url.toString();
	}

	/**
	 * Listeners must already be added, because the cached path below calls callLoadComplete
	 * synchronously, before start returns.
	 */
	public void start(int pageId, boolean isRight, int index) {
		List<Link> t = LinkDB.checkLinkDB(pageId);
		// The cached path stores nothing in the fields and starts no download, so none of the
		// callbacks below will fire for it.
		if(t != null && mediaFilesLoad(issueId, t, mediaProcessingMode)){
				callLoadComplete(pageId, t, isRight);	
		}else{
		
			this.pageId = pageId;
			this.isRight = isRight;
			this.index = index;
			multiLoader = ParallelDownloader.getInstance();
			// The memory listener receives the page XML; the stream listener is registered now,
			// and again before each file group starts, for icon and media results.
			multiLoader.addMemoryDownloadListener(this);
			multiLoader.addListener(this);
			linkLoadGroup = multiLoader.downloadToMemoryWithCookies(
					generateUrlFrom(issueId, pageId), 
					null, 
					GalteRoApplication.getInstance().getCookieString());
		}

	}

	/**
	 * Returns true when the stored links are complete: every article has local content, every
	 * audio or MP4 link with a small icon has that icon cached, and in PERMANENTLYLOAD mode every
	 * media file is cached. An empty list returns true. The first missing item stops the loop.
	 */
	public static boolean mediaFilesLoad(int issueId, List<Link> lst, int mode){
		boolean ret = true;
		FileCache psCache = GalteRoApplication.getInstance().getFileCacheInstance();
		for(Link e: lst){

			// 6: article, 5: audio, 2: MP4 video, 7: other media link
			if(e.getType() == 6){
				ArticleLink al = (ArticleLink) e;
				// The empty branch means the content is present and the loop moves on.
				if(ContentsDownloader.loadContent(issueId, al.getArticleId()) != null){

				}else{
					ret = false;
					break;
				}	
			}else if(e.getType() == 5 
					|| e.getType() == 2 
					|| e.getType() == 7){
				String aurl = Config.formAbsoluteUrl(issueId, e.getUrl());
				String iconUrl = null;
				if(e.getType() == 5){
					iconUrl = ((AudioLink)e).getSmallIconUrl();
				}else if(e.getType() == 2){
					iconUrl = ((VideoMP4Link)e).getSmallIconUrl();
				}
				if(iconUrl != null){
					iconUrl = Config.formAbsoluteUrl(issueId, iconUrl);
				}
				if((iconUrl) != null 
						&& psCache.checkFile(iconUrl) == null){
					ret = false;
					break;
				}
				// The media file itself is required only in PERMANENTLYLOAD mode. Type 7 has no
				// icon, so in the other modes nothing is checked for it.
				if(psCache.checkFile(aurl) == null 
						&& mode == MEDIA_PROCESSING_PERMANENTLYLOAD){
					ret = false;
					break;
				}
			}
		}
		return ret;
	}


	public void addListener(ILinkLoadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ILinkLoadListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(ILinkLoadListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void callLoadFails(int pageId) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onLinksLoadFails(pageId);
			}
		}
	}

	public void callLoadComplete(int pageId, List<Link> links, boolean isRight) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onLinksLoaded(pageId, links, isRight);
			}
		}
	}

	@Override
	public void onNoSDCardListener() {
		// No listener is told here, so the page reports neither completion nor failure.
		multiLoader.removeListener(this);
		multiLoader.removeMemoryDownloadListener(this);
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {

		// Only the page XML's own group counts here; stored links for the page are cleared before
		// listeners hear of the failure.
		if (linkLoadGroup == dmi.groupId) {
			multiLoader.removeMemoryDownloadListener(this);
			linkLoadGroup = -1;
			LinkDB.clearAllLinks(issueId, pageId);

			callLoadFails(pageId);			
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {

		if (linkLoadGroup == dmi.groupId) {
			// Reset first, so a repeated result for this group falls outside the check.
			linkLoadGroup = -1;
			multiLoader.removeMemoryDownloadListener(this);
			ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
			boolean linkParseFailed = false;
			SQLiteDatabase db = null;
			boolean inTransaction = false;
			try {

				mArticleLinks.clear();
				db = GalteRoApplication.getInstance()
						.getDatabaseHelper().getWritableDB();
				// Rows the parse writes are committed together. inTransaction tells the finally
				// block whether endTransaction is still owed, so an exception before
				// setTransactionSuccessful ends the transaction without marking it successful.
				db.beginTransaction();
				inTransaction = true;
				List<Link> t = LinkFactory.parse(issueId, pageId, is, db,
						index, this);
				db.setTransactionSuccessful();
				db.endTransaction();
				inTransaction = false;
				mAllLinks = t;
				if (t != null) {
					// Example in PERMANENTLYLOAD mode: two articles, one audio link with an icon
					// and one HTML link give mArticleCount 2, one icon URL, one mediaUrls entry
					// and mHtmlLinkCount 1. The page completes only after all five of these are
					// counted down.
					for (Link e : t) {
						String relUrl = e.getUrl();

						// 19: HTML link
						if (e.getType() == 19) {
							mHtmlLinkCount++;
						}
						// 12: rollover link
						if (e.getType() == 12) {
							isRolloverLinkOnPage = true;
						}

						String iconUrl = null;
						if (e.getType() == 2) {
							VideoMP4Link vLink = (VideoMP4Link) e;
							iconUrl = vLink.getSmallIconUrl();

						} else if (e.getType() == 5) {
							AudioLink aLink = (AudioLink) e;
							iconUrl = aLink.getSmallIconUrl();
						}
						if (iconUrl != null) {
							mIconUrls.add(Config.formAbsoluteUrl(issueId,
									iconUrl));
						}

						if (e.getType() == 6) {
							mArticleLinks.add((ArticleLink) e);

						} else if (mediaProcessingMode != MEDIA_PROCESSING_NONE
								&& (e.getType() == 5
										|| e.getType() == 2 || e
										.getType() == 7)) {
							if (mediaProcessingMode == MEDIA_PROCESSING_VERIFY) {
								mMediaLinksToVerify.add(e);
							} else if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
								if (mediaUrls == null) {
									mediaUrls = new Hashtable<String, Link>();
								}
								mediaUrls.put(Config.formAbsoluteUrl(issueId,
										relUrl), e);
							}
						}
					}

					// The counter is set before any ContentsDownloader is created, so a content
					// callback that arrives early still finds the right count.
					if (mArticleLinks.size() > 0) {
						mArticleCount = mArticleLinks.size();
						for (ArticleLink a : mArticleLinks) {
							new ContentsDownloader(a, this);
						}
					}

					mMediaIconCount = mIconUrls.size();
					// All icons go out as one persistent group, but each file reports separately
					// and counts down mMediaIconCount.
					if (mMediaIconCount > 0) {
						multiLoader.addListener(this);
						iconLoadGroup = multiLoader.downloadGroupPersistently(
								mIconUrls, issueId, null);
					}

					if ((mMediaLinksToVerify.size() > 0 || mediaUrls.size() > 0)
							&& mediaProcessingMode != MEDIA_PROCESSING_NONE) {
						if (mediaProcessingMode == MEDIA_PROCESSING_VERIFY) {
							for (Link e : mMediaLinksToVerify) {
								new MediaLinksVerifier(issueId, e, this);
							}
						} else if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
							multiLoader.addListener(this);
							mediaLoadGroup = multiLoader.downloadGroupPersistently(
									new ArrayList<String>(mediaUrls.keySet()), issueId, null);
						}
					}
				}
				is.close();
				    
				// With no article, media or icon work started, only HTML and rollover downloads
				// can still be pending. If either is, its callback finishes the page; otherwise
				// the page completes here.
				if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && 
						mediaUrls.size() == 0 && mIconUrls.size() == 0) {
					multiLoader.removeMemoryDownloadListener(this);
					if(mHtmlLinkCount == 0 && !isRolloverLinkOnPage){
						multiLoader.removeListener(this);
						callLoadComplete(pageId, mAllLinks, isRight);
			        }
				}

			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Can't load links1. ERROR: " + e.getMessage());
				linkParseFailed = true;
			} catch (SAXException e) {
				Log.e(TAG, "Can't load links2. ERROR: " + e.getMessage());
				linkParseFailed = true;
			} catch (IOException e) {
				Log.e(TAG, "Can't load links3. ERROR: " + e.getMessage());
				linkParseFailed = true;
			} catch (Exception e) {
				Log.e(TAG, "Can't load links4. ERROR: " + e.getMessage(), e);
				linkParseFailed = true;
			} finally {
				if (db != null && inTransaction) {
					db.endTransaction();
				}
			}

			// After a failure, stored links are cleared and listeners get onLinksLoadFails and no
			// completion.
			if (linkParseFailed) {
				LinkDB.clearAllLinks(issueId, pageId);
				callLoadFails(pageId);
			}
		}
	}

	


	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {

		// A failed media file removes its link from the list and from LinkDB; the page still
		// completes with the rest. The verify set is left out of the check because it stays empty
		// in this mode.
		if (mediaLoadGroup == dsi.groupId) {
			Link l = mediaUrls.remove(dsi.url);
			mAllLinks.remove(l);
			LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
			
			if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0
					&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
				multiLoader.removeListener(this);
				mediaLoadGroup = -1;
				callLoadComplete(pageId, mAllLinks, isRight);
			}
		} else if (iconLoadGroup == dsi.groupId) {
			// A failed icon keeps its link and counts down like a success.
			mMediaIconCount--;
			
			if (mMediaIconCount == 0) { // all Icon Images downloaded
				iconLoadGroup = -1;
				// The stream listener stays while media files are pending, since both groups
				// report through it.
				if (mediaUrls.size() == 0) {
					multiLoader.removeListener(this);
				}
				if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0
						&& mMediaLinksToVerify.size() == 0 && mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
					callLoadComplete(pageId, mAllLinks, isRight);
				}
			}
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mediaLoadGroup == dsi.groupId) {
			// A stored media file keeps its link, and only the pending entry is removed.
			mediaUrls.remove(dsi.url);
			
			if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0
					&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
				mediaLoadGroup = -1;
				multiLoader.removeListener(this);
				callLoadComplete(pageId, mAllLinks, isRight);
			}
		} else if (iconLoadGroup == dsi.groupId) {
			mMediaIconCount--;
			
			if (mMediaIconCount == 0) { // all Icon Images downloaded
				iconLoadGroup = -1;
				if (mediaUrls.size() == 0) {
					multiLoader.removeListener(this);
				}
				if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0
						&& mMediaLinksToVerify.size() == 0 && mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
					callLoadComplete(pageId, mAllLinks, isRight);
				}
			}
		}
	}



	@Override
	public void onContentLoadCompleted(ArticleLink src, Content ct) {
		// Null content is treated as a failure: the link is removed from the list and from LinkDB.
		if (ct != null) {
			src.setContent(ct);
		} else {
			mAllLinks.remove(src);
			LinkDB.removeFailedLink(issueId, src.getPageId(), src.getId());
		}
		mArticleCount--;
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0
				&& mMediaIconCount == 0 && mediaUrls.size() == 0
				&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onContentLoadFailed(ArticleLink l) {
		mArticleCount--;
		mAllLinks.remove(l);
		LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0
				&& mMediaIconCount == 0 && mediaUrls.size() == 0
				&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onMediaLinkVerifySuccess(Link link) {
		mMediaLinksToVerify.remove(link);
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0
				&& mMediaIconCount == 0 && mediaUrls.size() == 0
				&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onMediaLinkVerifyFail(Link link) {
		mMediaLinksToVerify.remove(link);
		LinkDB.removeFailedLink(issueId, link.getPageId(), link.getId());
		mAllLinks.remove(link);
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0
				&& mMediaIconCount == 0 && mediaUrls.size() == 0
				&& mHtmlLinkCount == 0 && !isRolloverLinkOnPage) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	/**
	 * The link is kept: without its local file the view loads the link's own URL.
	 */
	@Override
	public void onHtmlLinkLoadFailed() {
		onHtmlLinkLoaded();
	}

	/**
	 * The count is set only when the parsed page held HTML links. The page completes with the
	 * last download it waits for.
	 */
	@Override
	public void onHtmlLinkLoaded() {
		// The count is decremented only while positive, so extra callbacks cannot drive it below
		// zero or report the page twice.
		if (mHtmlLinkCount > 0 && --mHtmlLinkCount == 0 && !isRolloverLinkOnPage
				&& mArticleCount == 0 && mMediaLinksToVerify.size() == 0
				&& mMediaIconCount == 0 && mediaUrls.size() == 0) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	/**
	 * The rollover links are kept with the data that arrived.
	 */
	@Override
	public void onRolloverLinkLoadFailed() {
		onRolloverLinkLoaded();
	}

	@Override
	public void onRolloverLinkLoaded() {
		// The flag is cleared only once, so a repeated callback cannot complete the page again.
		if (isRolloverLinkOnPage) {
			isRolloverLinkOnPage = false;
			if (mHtmlLinkCount == 0 && mArticleCount == 0 && mMediaLinksToVerify.size() == 0
					&& mMediaIconCount == 0 && mediaUrls.size() == 0) {
				callLoadComplete(pageId, mAllLinks, isRight);
			}
		}
	}
}
