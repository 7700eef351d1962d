/*
 * Downloads a slideshow description into memory with the app's cookies and parses it as XML with
 * SAX. The parse fills the CarouselLink given to setSlideShowToFillWithData and writes rows to
 * slide_show_table and slide_table. At the end of the document it downloads every referenced image
 * as one group. Success or failure goes out as a Handler message, so listener callbacks run on the
 * thread whose Looper the Handler was built on. Callers set the link and add listeners before
 * calling start(), because parsing writes into the link and the outcome is reported only to
 * listeners registered by then. The anonymous download listeners and the parser share loadUrlId,
 * loadGroupId, resourceNumber and error.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.CarouselLink;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 方法是下载资源并在完成时调用监听器
 *
 */
public class SlideShowDownloader implements Handler.Callback {

	/**
	 * Download service from ParallelDownloader.getInstance(); its listeners receive callbacks for
	 * every download, so each listener here filters by id.
	 */
	private ParallelDownloader mPd;
	private int pageId;
	private int issueId;
	private int linkId;
	/**
	 * Files of the image group still pending; set to urls.size() once the group starts and counted
	 * down per completion of that group.
	 */
	private int resourceNumber;
	private String url;
	private final String LOG_TAG = this.getClass().getName().toString();
	/**
	 * Prefix for the icon attribute values of the slideshow element.
	 */
	private final String PUBLICATION = GalteRoApplication.getInstance().getString(R.string.PUBLISHER_WEB) + "publication/";
	/**
	 * Prefix put in front of slide image paths that start with "/pub".
	 */
	private final String SERVER_NAME =  GalteRoApplication.getInstance().getString(R.string.PUBLISHER_WEB);
	/**
	 * Written by the setter and read from the parsing callbacks, which may run on another thread,
	 * hence volatile.
	 */
	private volatile CarouselLink slideshowLink;
	private Handler mHandler;
	/**
	 * Ids of the pending memory download and image group, compared with dmi.groupId or
	 * dsi.groupId; reset to -1 once handled so later callbacks for the same id are ignored.
	 */
	private int loadUrlId, loadGroupId;
	/**
	 * Set when any file of the image group fails; it keeps the completion message from being sent
	 * afterwards.
	 */
	private boolean error;
	private SQLiteDatabase db;

	// Messages
	public final int MSG_SLIDESHOWDOWNLOADCOMPLETED = 3333333;
	/**
	 * Both codes are dispatched in handleMessage only when arg1 is 0, which every message this
	 * class sends uses.
	 */
	public final int MSG_SLIDESHOWDOWNLOADFAILED = 3333334;

	// Listeners
	private ArrayList<IOnSlideShowLinkLoaded> mListeners;
	
	
	/**
	 * thumb becomes linkId, written as slide_lid on every slide row; source is the address of the
	 * XML. The Handler is bound to the calling thread's Looper.
	 */
	public SlideShowDownloader(int issue, int page, int thumb, String source, SQLiteDatabase _db) {
		mPd = ParallelDownloader.getInstance();
		mHandler = new Handler(this);
		error = false;
		mListeners = new ArrayList<IOnSlideShowLinkLoaded>();
		
		this.pageId = page;
		this.issueId = issue;
		this.linkId = thumb;
		this.db = _db;
		this.url = source;
	}

	/**
	 * Methode startet den Download des Sourcecode der Seite
	 * 
	 * @return die id des Downloads des Seiteninhalts
	 */
	public int start() {
		// Handles only the memory download whose id matches loadUrlId and unregisters itself after
		// the first match, so one start() produces at most one parse.
		mPd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {
			@Override
			public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				// On error no parse happens; listeners receive the failure through the Handler.
				if (loadUrlId == dmi.groupId) {
					mPd.removeMemoryDownloadListener(this);
					loadUrlId = -1;
					mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
				}
			}

			@Override
			public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				// Clearing the id before parsing stops a repeated callback for the same id from
				// parsing the data twice.
				if (loadUrlId == dmi.groupId) {
					loadUrlId = -1;
					mPd.removeMemoryDownloadListener(this);
					
					// Start parser here
					ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();

						XMLReader reader = parser.getXMLReader();
						// Externe Entitaeten nicht aufloesen, falls der Parser das unterstuetzt
						try {
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						} catch (SAXException ignored) {
						}
						try {
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException ignored) {
						}
						// Parsing does not report success itself; the handler's endDocument starts
						// the image group, and only that group's completion sends
						// MSG_SLIDESHOWDOWNLOADCOMPLETED.
						SlideShowLinkHandler handler = new SlideShowLinkHandler(issueId, pageId, db);
						reader.setContentHandler(handler);
						// If parsing throws, endDocument is never reached. In that case no files
						// are downloaded and the slideshow listeners are notified of the failure.
						reader.parse(new InputSource(is));

					} catch (ParserConfigurationException ex) {
						// Every catch branch posts the same failure message, so listeners cannot
						// tell a configuration error from malformed XML or an I/O problem.
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
						
					} catch (SAXException ex) {
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
						
					} catch (IOException e) {
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
					} catch (Exception e) {
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
						
					}
				}
			}
		});

		// The returned id is also given back to the caller of start().
		loadUrlId = mPd.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString());
		return loadUrlId;
	}

	/**
	 * Hinzufuegen des Listener
	 * 
	 * @param listener Listener
	 */
	public void addSlideShowListener(IOnSlideShowLinkLoaded listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Entfernen des Listener 
	 * 
	 * @param listener Listener
	 */	
	public void removeSlideShowListener(IOnSlideShowLinkLoaded listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Helper für Erstellen Objekt mit Array
	 * 
	 * @param listeners Liste
	 * @return array
	 */	
	private IOnSlideShowLinkLoaded[] listCopy(ArrayList<IOnSlideShowLinkLoaded> listeners) {
		// Returns null instead of an empty array when there are no listeners; both notify methods
		// check for null before looping.
		IOnSlideShowLinkLoaded[] copy = null;
		int count = listeners.size();
		if(count > 0) {
			copy = new IOnSlideShowLinkLoaded[count];
			listeners.toArray(copy);
		}
		return copy;
	}
	
	/**
	 * Methode ruft Listener
	 * 
	 */	
	private void callOnSlideShowLinkLoaded() {
		// Iterating over a copy lets a listener remove itself during its callback without changing
		// the list being looped over.
		IOnSlideShowLinkLoaded[] current = listCopy(mListeners);
		if(current != null) {
			for(int i = 0; i < current.length; i++) {
				current[i].onSlideShowLinkLoaded();
			}
		}
	}
	
	/**
	 * Methode ruft Listener im Falle eines Fehlers.
	 * 
	 */	
	private void callOnSlideShowLinkLoadFailed() {
		IOnSlideShowLinkLoaded[] current = listCopy(mListeners);
		if(current != null) {
			for(int i = 0; i < current.length; i++) {
				current[i].onSlideShowLinkLoadFailed();
			}
		}
	}

	
	/**
	 * Handle Handler-Nachrichten
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		// Returns true for both known codes even when arg1 is not 0, so those messages count as
		// consumed without notifying anyone.
		switch(msg.what) {
		case MSG_SLIDESHOWDOWNLOADCOMPLETED:
			if(msg.arg1 == 0) {
				callOnSlideShowLinkLoaded();
			}
			break;
		case MSG_SLIDESHOWDOWNLOADFAILED:
			if(msg.arg1 == 0) {
				callOnSlideShowLinkLoadFailed();
			}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Es stellt das Programm festlegen, die Seitendaten zu erhalten.
	 * @param slideshowLink
	 */
	public void setSlideShowToFillWithData(CarouselLink slideshowLink) {
		// Must be set before the downloaded XML is parsed, because startElement, endElement and
		// endDocument all use this link.
		this.slideshowLink = slideshowLink;
	}

	/**
	 * SAX handler that builds one slide_show_table row in cv and one slide_table row per slide in
	 * slideCv, mirrors the same values into the CarouselLink, and collects the file URLs to
	 * download.
	 */
	private class SlideShowLinkHandler extends DefaultHandler {
		private ContentValues cv;
		private ContentValues slideCv;
		private CarouselLink.Slide slide;
		private ArrayList<String> urls;
		private SQLiteDatabase db;
		private boolean buffering;
		private StringBuffer buff;
		private Random random;
		private String pathFragment;
		private int issueId;
		private int pageId;

		SlideShowLinkHandler(int issueId, int pageId, SQLiteDatabase db) {
			cv = new ContentValues();
			slideCv = new ContentValues();
			buff = null;
			random = new Random();
			this.issueId = issueId;
			this.pageId = pageId;
			this.db = db;
		}

		/**
		 * Speichert die Zeichen, solange gepuffert wird
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			// buff is recreated at each start tag and buffering stops at each end tag, so only
			// text between a start tag and the next end tag is kept.
			if (buffering) {
				buff.append(ch, start, length);
			}
		}

		/**
		 * Legt den Pfadteil und die Liste der herunterzuladenden URLs an.
		 */
		@Override
		public void startDocument() {
			urls = new ArrayList<String>();				
			// Folder name shared by the local paths stored in the rows and the directory given to
			// the group download; for page 12 both use "slide12".
			pathFragment = "slide" + this.pageId;
		}

		/**
		 * Startet den Download der gesammelten Dateien und benachrichtigt nach Abschluss die Listener.
		 */
		@Override
		public void endDocument() {
			ArrayList<CarouselLink.Slide> listR = slideshowLink.getSlideList();
			for(CarouselLink.Slide slideItem : listR) {
				Log.i(LOG_TAG, "  slide id = " + slideItem.getSlideId() + "   image = " + slideItem.getSlideImage());
			}
			// Both rows were already inserted by endElement, so clearing here only drops the
			// leftover values.
			cv.clear();
			slideCv.clear();
					
			mPd.addListener(new IOnDownloadCompleteListener() {
				@Override
				public void onNoSDCardListener() {}

				@Override
				public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi){
					// Only a download error of this group marks the slideshow as failed and
					// unregisters the listener.
					if (loadGroupId == dsi.groupId) {
						error = true;
						mPd.removeListener(this);
						loadGroupId = -1;
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
					}
				}

				@Override
				public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
					// Completions of other groups are ignored; with 3 URLs the third matching
					// completion sends the message.
					if (loadGroupId == dsi.groupId) {
						Log.d(LOG_TAG, " downloaded " + dsi.url );
						resourceNumber--;
						if (resourceNumber == 0) {
							Log.v(LOG_TAG, "SLIDES \u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u2202");
							mPd.removeListener(this);
							loadGroupId = -1;
							// A failure already sent MSG_SLIDESHOWDOWNLOADFAILED, so no completion
							// message follows it.
							if (!error) {
								mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADCOMPLETED, 0, 0, null).sendToTarget();
							}
						}
					}
				}
			});
			// URLs are downloaded into the pathFragment folder under the issue. resourceNumber is
			// taken from the same list, with the fullscreen icon first if present.
			loadGroupId = mPd.downloadGroupPersistentlyWithLocal(urls, this.issueId, null, "/" + pathFragment);
			resourceNumber = urls.size();
		}

		/**
		 * Methode wird bei jedem Tag, wo die Suche ausgefüllt, um zu überprüfen, wie Daten halten sollen.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Buffering restarts at every element, including container elements such as slideshow
			// and slide.
			buffering = true;
			buff = new StringBuffer();
			if (localName.equals("slideshow")) {
				cv.clear();
				// Issue and page ids are put first so every slideshow row carries them, whatever
				// attributes follow.
				cv.put("slideshow_iid", issueId);
				cv.put("slideshow_pid", pageId);
				int slideLen = attributes.getLength();
				for (int i = 0; i < slideLen; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("autoslide")) {
						cv.put("slideshow_autoslide", attrValue);
						// Any value other than "true", ignoring case, turns auto slide off.
						slideshowLink.setAutoSlide(attrValue.equalsIgnoreCase("true") ? true : false);
					}
					else if (attrName.equals("delay")) {
						// A value that is not a number throws NumberFormatException, which ends
						// the parse.
						int delay = Integer.parseInt(attrValue.trim());
						cv.put("slideshow_delay", delay);
						slideshowLink.setDelay(delay);
					}
					else if (attrName.equals("LastPage_Option")) {
						cv.put("slideshow_lpo", attrValue);
						slideshowLink.setLastPageOption(attrValue);
					}
					else if (attrName.equals("left_Icon")) {
						// The local file name is the last '/' segment of the URL, with '?' removed
						// and spaces turned into '+'. For example "img/a b?.png" gives "a+b.png",
						// stored as getExternalFiles()/slide12/a+b.png.
						String value = PUBLICATION + attrValue;
						StringBuffer sb = new StringBuffer();
						StringTokenizer st = new StringTokenizer(value, "/");
						String content = "";
						do {
							sb = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());
						
						for(int z = 0; z < sb.length(); z++) {
						    if(sb.charAt(z) == '?'){
						        sb.deleteCharAt(z);
						    }
						}
						String nativeFileName = sb.toString().replaceAll(" ", "+");					
						content = GalteRoApplication.getExternalFiles() + "/" + pathFragment + "/" + nativeFileName;
						// Only a non-empty value is downloaded and stored in the row, but the link
						// receives the computed path either way.
						if (attrValue != null && !attrValue.equals("")) {
							urls.add(value);
							cv.put("slideshow_lefticon", content);
						}
						slideshowLink.setLeftIcon(content);
					}
					else if (attrName.equals("right_Icon")) {
						String value = PUBLICATION + attrValue;
						StringBuffer sb = new StringBuffer();
						StringTokenizer st = new StringTokenizer(value, "/");
						String content = "";
						do {
							sb = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());
						
						for(int z = 0; z < sb.length(); z++) {
						    if(sb.charAt(z) == '?'){
						        sb.deleteCharAt(z);
						    }
						}
						String nativeFileName = sb.toString().replaceAll(" ", "+");					
						content = GalteRoApplication.getExternalFiles() + "/" + pathFragment + "/" + nativeFileName;
						if (attrValue != null && !attrValue.equals("")) {
							urls.add(value);
							cv.put("slideshow_righticon", content);
						}
						slideshowLink.setRightIcon(content);
					}
					else if (attrName.equals("fullscreen_icon")) {
						String value = PUBLICATION + attrValue;
						StringBuffer sb = new StringBuffer();
						StringTokenizer st = new StringTokenizer(value, "/");
						String content = "";
						do {
							sb = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());
						
						for(int z = 0; z < sb.length(); z++) {
						    if(sb.charAt(z) == '?'){
						        sb.deleteCharAt(z);
						    }
						}
						String nativeFileName = sb.toString().replaceAll(" ", "+");					
						content = GalteRoApplication.getExternalFiles() + "/" + pathFragment + "/" + nativeFileName;
						if (attrValue != null && !attrValue.equals("")) {
							// Added at the front, unlike the other icons, so the fullscreen icon
							// is the first URL handed to the group download.
							urls.add(0, value);
							cv.put("slideshow_fullscreenicon", content);
						}
						slideshowLink.setFullScreenIcon(content);
					}
					else if (attrName.equals("jpeg_width")) {
						int jpgwidth = Integer.parseInt(attrValue.trim());
						cv.put("slideshow_jpegwidth", jpgwidth);
						slideshowLink.setJpgWidth(jpgwidth);
					}
					else if (attrName.equals("jpeg_height")) {
						int jpgheight = Integer.parseInt(attrValue.trim());
						cv.put("slideshow_jpegheight", jpgheight);						
						slideshowLink.setJpgHeight(jpgheight);
					}
				}
			}
			else if (localName.equals("slide")) {
				// A new Slide and row start at each slide tag; the child elements fill them until
				// the closing tag inserts them.
				slideCv.clear();
				slide = new CarouselLink.Slide();
				slideCv.put("slide_lid", linkId);
			}
			super.startElement(uri, localName, qName, attributes);
		}

		/**
		 * Methode speichert den Inhalt der Elemente
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String value = "";
			buffering = false;
			if (localName.equals("slide")) { 
				// Inserted at the closing tag, after id, caption, image and url have all been put
				// into slideCv.
				db.insert("slide_table", null, slideCv);
				slideshowLink.addSlide(slide);
			}
			else if (localName.equals("id")) { 
				value = buff.toString().trim();
				if (value != null && !value.equals("")) {
					// The row stores the id text, while the Slide gets the parsed int; non-numeric
					// text throws NumberFormatException.
					int slideId = Integer.parseInt(value.trim());
					slideCv.put("slide_sid", value);
					slide.setSlideId(slideId);
				}
			}
			else if (localName.equals("caption")) {
				value = buff.toString().trim();
				if (value != null && !value.equals("")) {
					slideCv.put("slide_text", value);
					slide.setSlideText(value);
				}
			}
			else if (localName.equals("image")) {
				value = buff.toString().trim();
				StringBuffer sb = new StringBuffer();
				StringTokenizer st = new StringTokenizer(value, "/");
				String content = "";
				// Unlike the icon code this uses a while loop, so an empty image text leaves sb
				// empty and the path ends in "/", but nothing is downloaded for it.
				while (st.hasMoreTokens()) {
					sb = new StringBuffer(st.nextToken());
				}
				
				for(int i = 0; i < sb.length(); i++) {
				    if(sb.charAt(i) == '?'){
				        sb.deleteCharAt(i);
				    }
				}
				String nativeFileName = sb.toString().replaceAll(" ", "+");					
				content = GalteRoApplication.getExternalFiles() + "/" + pathFragment + "/" + nativeFileName;
				if (value != null && !value.equals("")) {
					// Relative "/pub…" paths get the server prefix. The local name was derived
					// before the prefix was added, which gives the same last segment.
					if (value.startsWith("/pub")) {
						value = SERVER_NAME + value;
					}
					slide.setSlideImage(content);
					slideCv.put("slide_source", content);
					urls.add(value);
				}
				
			}
			else if (localName.equals("url")) {
				value = buff.toString().trim();
				if (value != null && !value.equals("")) {
					slideCv.put("slide_url", value);
					slide.setSlideUrl(value);
					Log.v(LOG_TAG, " SETIING SLIDE URL  = " + value);
				}
			}
			else if (localName.equals("slideshow")) {
				// The slideshow row is written at its closing tag, after all of its slide rows.
				db.insert("slide_show_table", null, cv);
			}
			super.endElement(uri, localName, qName);
		}
	}
}
