/*
 * Parses a page's link XML with SAX into Link objects, and switches off external entities first
 * when the parser allows it. LinkHandler receives the parse events together with the database and
 * the listener, and builds the returned list. Parser setup, parse and I/O errors go to the caller.
 */
package com.galtero.downloader;

import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.Link;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LinkFactory {

	@SuppressWarnings("unused")
	private final String LOG_TAG = getClass().getName().toString();

	public static List<Link> parse(int issueId, int pageId,
			InputStream xmlStream, SQLiteDatabase db, int index,
			IOnSpecialLinksDownloadListener listener)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory sf = SAXParserFactory.newInstance();
		SAXParser parser = sf.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		try {
			// Turning these features off stops the document from pulling in external general or
			// parameter entities; a parser that rejects them still parses with its defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
			// parser doesn't support switching these features
		}
		LinkHandler handler = new LinkHandler(issueId, pageId, db, index,
				listener);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(xmlStream));
		// The handler's list is returned as built, after the whole stream has been read.
		return handler.getLinks();

	}

}
