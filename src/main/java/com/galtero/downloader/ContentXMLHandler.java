/*
 * Collects article entries from a contents XML document into a ContentServerPresentation for one
 * issue. startElement opens a Content from the element's attributes and clears the text buffer,
 * characters appends text while a Content is open, endElement stores the trimmed body and closes
 * it, and endDocument attaches the finished list. getContent has no contents until the parser
 * reaches endDocument.
 */
package com.galtero.downloader;

import com.galtero.origin.ContentServerPresentation;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the contents XML: one &lt;content article_id page title author url&gt; element per
 * article, its text being the article body.
 */
public class ContentXMLHandler extends DefaultHandler {

	private ContentServerPresentation mResult;
	private ArrayList<ContentServerPresentation.Content> mContents = new ArrayList<ContentServerPresentation.Content>();
	private ContentServerPresentation.Content mCurrent;
	/**
	 * characters may deliver one text node in several chunks, so the body is accumulated here and
	 * read only at the closing tag.
	 */
	private StringBuilder mText = new StringBuilder();

	public ContentXMLHandler(int issueId) {
		mResult = new ContentServerPresentation(issueId);
	}

	public ContentServerPresentation getContent() {
		return mResult;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes at) {
		// Namespace-aware parsers fill localName, others leave it empty and give only qName, so
		// either setup matches "content".
		String name = localName.length() > 0 ? localName : qName;
		if ("content".equals(name)) {
			mCurrent = mResult.new Content();
			// Missing article_id or page makes parseInt throw, which stops the whole parse.
			mCurrent.setArticleId(Integer.parseInt(at.getValue("article_id")));
			mCurrent.setPageIndex(Integer.parseInt(at.getValue("page")));
			if (at.getValue("title") != null)
				mCurrent.setTitle(at.getValue("title"));
			if (at.getValue("author") != null)
				mCurrent.setAuthor(at.getValue("author"));
			if (at.getValue("url") != null)
				mCurrent.setArticleTextUrl(at.getValue("url"));
			mText.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside a content element, such as whitespace between entries, is dropped; text of
		// elements nested inside content is appended to the body.
		if (mCurrent != null)
			mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if ("content".equals(name) && mCurrent != null) {
			// Example: a body of "\n  Hello \n" is stored as "Hello".
			mCurrent.setText(mText.toString().trim());
			mContents.add(mCurrent);
			mCurrent = null;
		}
	}

	@Override
	public void endDocument() {
		mResult.setContents(mContents);
	}
}
