/*
 * Sends one search request with the application's cookie string through the shared
 * ParallelDownloader and turns the XML reply into OnlineSearchResultsPresentation hits. The
 * constructor builds the URL and queues the download, and the completion callback, matched by
 * group id, parses the reply and then detaches this object from the downloader, so each instance
 * runs exactly one search. A reply counts as a result only if it contains a results element;
 * otherwise the listener is told the search failed.
 */
package com.galtero.downloader;

import android.content.Context;
import android.net.Uri;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs one online search, BASE_URL/search.php?area&amp;mode&amp;text&amp;id_issue, and reports the
 * parsed hits. It starts in the constructor; results arrive on the downloader's (UI) thread.
 */
public class OnlineSearch implements IOnDownloadToMemoryCompleteListener {

	private ParallelDownloader mDL;
	private int groupId = -1;
	private IOnOnlineSearchDataLoadCompleted listener;

	public OnlineSearch(int issueId, String searchUrlPart, String mode, String text, Context ctx,
			IOnOnlineSearchDataLoadCompleted listener) {
		this.listener = listener;
		// Each value is URI-encoded; for example mode "all", text "red car", issue 5 gives
		// "&mode=all&text=red%20car&id_issue=5".
		String url = Config.getBaseUrl(ctx) + "/search.php?area=" + Uri.encode(searchUrlPart) + "&mode=" + Uri.encode(mode)
				+ "&text=" + Uri.encode(text) + "&id_issue=" + issueId;
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(this);
		groupId = mDL.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString());
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		final OnlineSearchResultsPresentation res = new OnlineSearchResultsPresentation();
		final ArrayList<OnlineSearchResultsPresentation.Search> hits = new ArrayList<OnlineSearchResultsPresentation.Search>();
		final boolean[] isResults = new boolean[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes at) {
					// A reply holding only an empty results element still succeeds, with an empty
					// hit list.
					if ("results".equals(qName))
						isResults[0] = true;
					else if ("result".equals(qName))
						hits.add(res.new Search(Integer.parseInt(at.getValue("issue_id")), Integer.parseInt(at.getValue("page")),
								at.getValue("text"), at.getValue("title"), at.getValue("pic_url"),
								at.getValue("issue_name"), at.getValue("publication_name")));
				}
			});
		} catch (Exception e) {
			// Hits parsed before the error are discarded, since only the flag decides the outcome.
			isResults[0] = false;
		}
		if (isResults[0]) {
			res.setResults(hits);
			listener.OnlineSearchDataLoadCompleted(res);
		} else {
			listener.OnlineSearchDataLoadFails();
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		listener.OnlineSearchDataLoadFails();
	}
}
