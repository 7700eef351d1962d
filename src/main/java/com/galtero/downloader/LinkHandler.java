/*
 * Parses an XML stream of link elements for one page of one issue into two results: a row in the
 * "links" table per element, and a typed Link object collected in a list. The opening links
 * element deletes the page's earlier rows from "links" and "linksize". startElement fills the
 * shared cv and builds link, and endElement inserts that row, so the two callbacks must run in
 * pairs for each element. Rollover, slideshow and HTML links also start background downloaders
 * that fill in the Link objects they are given. When links closes, the number of collected links
 * is written to "linksize", and getLinks returns the list after parsing.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LinkHandler extends DefaultHandler {

    private final String LOG_TAG = getClass().getName().toString();
    private final String TAG = getClass().getSimpleName();

    /**
     * Created on the first element that reaches the insert step in endElement, so it stays null
     * when no element completes and getLinks then returns null.
     */
    private List<Link> links;
    /**
     * Built in startElement for the element that is open and read in endElement; null there means
     * the element is dropped from both the list and the table.
     */
    private volatile Link link;

    /**
     * One ContentValues reused for every row: it is cleared at the start of each element and again
     * when links closes, so each insert holds only the current element's columns plus iid and
     * pageid.
     */
    private ContentValues cv;

    private int issueId, pageId, index;
    /**
     * linkId and rollover_id are overwritten only when their attribute is present, so an element
     * without them reuses the value left by an earlier element; type is always set in
     * startElement, either from the attribute or from the element name.
     */
    private int type, rollover_id, linkId;

    private SQLiteDatabase db;
    /**
     * Created by the first rollover link of a document and then handed every later rollover link
     * of that document.
     */
    private RolloverDownloader rd;
    private SlideShowDownloader sd;

    /**
     * The last xml_url seen; SlideShowDownloader receives it when a type 17 element is built.
     */
    private String slideShowUrl;
    /**
     * Set at document start and cleared once a rollover downloader is started, so each parse
     * starts at most one RolloverDownloader.
     */
    boolean rollowerDownloadRequired;

    /**
     * Cast to IOnRolloverLoadedListener for rollover links and to IOnDownloadHTMLListener for HTML
     * links; if it does not implement the needed interface, the cast throws ClassCastException out
     * of startElement.
     */
    private IOnSpecialLinksDownloadListener listener;

    /**
     * The same db receives this handler's deletes and inserts and is passed on to every downloader
     * started here.
     */
    public LinkHandler(int issueId, int pageId, SQLiteDatabase db, int index, IOnSpecialLinksDownloadListener listener) {
        this.cv = new ContentValues();
        this.issueId = issueId;
        this.pageId = pageId;
        this.link = null;
        this.db = db;
        this.index = index;
        this.listener = listener;
    }

    @Override
    public void startDocument() {
        rollowerDownloadRequired = true;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // The assignments inside the condition below set these flags, and because || stops at the
        // first match, only the flag for the matched element name can become true.
        boolean isVideoLink = false, isAudioLink = false, isFlashLink = false;

        // Other element names are passed to the superclass without touching cv or link.
        if (!localName.equals("links")) {
            if (localName.equals("link") || (isVideoLink = localName.equals("video"))
                    || (isAudioLink = localName.equals("audio")) || (isFlashLink = localName.equals("swf"))
                    || localName.equals("slideshow")) {

                // Clearing first keeps columns of the previous element out of this row.
                cv.clear();
                cv.put("iid", issueId);
                cv.put("pageid", pageId);

                // Copies each known attribute into its column. Numeric values are parsed here,
                // outside the later try, so a malformed number throws NumberFormatException out of
                // startElement and stops the parse.
                for (int i = 0; i < attributes.getLength(); ++i) {
                    String attrName = attributes.getLocalName(i);
                    String attrValue = attributes.getValue(i);

                    if (attrName.equals("report_url")) {
                        cv.put("report_url", attrValue);
                    } else if (attrName.equals("url")) {
                        cv.put("url", attrValue);
                    } else if (attrName.equals("xml_url")) {
                        // xml_url fills the same url column as url, so when both are present, the
                        // one later in attribute order wins.
                        slideShowUrl = attrValue;
                        cv.put("url", attrValue);
                    } else if (attrName.equals("article_id")) {
                        cv.put("article_id", Integer.parseInt(attrValue));
                    } else if (attrName.equals("link_id")) {
                        linkId = Integer.parseInt(attributes.getValue("link_id"));
                        cv.put("link_id", Integer.parseInt(attrValue));
                    } else if (attrName.equals("advertiser_name")) {
                        cv.put("advertiser_name", attrValue);
                    } else if (attrName.equals("advertiser_id")) {
                        cv.put("advertiser_id", Integer.parseInt(attrValue));
                    } else if (attrName.equals("popup_size")) {
                        cv.put("popup_size", attrValue);
                    } else if (attrName.equals("popup")) {
                        // Boolean.parseBoolean is true only for "true" in any letter case; any
                        // other value stores 0.
                        boolean flag = Boolean.parseBoolean(attrValue);
                        cv.put("popup", flag ? 1 : 0);
                    } else if (attrName.equals("mp4_url")) {
                        cv.put("mp4_url", attrValue);
                    } else if (attrName.equals("preview")) {
                        cv.put("preview", attrValue);
                    } else if (attrName.equals("name")) {
                        cv.put("name", attrValue);
                    } else if (attrName.equals("autostart")) {
                        boolean flag = Boolean.parseBoolean(attrValue);
                        cv.put("autostart", flag ? 1 : 0);
                    } else if (attrName.equals("closeOnFlip")) {
                        boolean flag = Boolean.parseBoolean(attrValue);
                        cv.put("closeOnFlip", flag ? 1 : 0);
                    } else if (attrName.equals("vars")) {
                        cv.put("vars", attrValue);
                    } else if (attrName.equals("callbackTopMessage")) {
                        cv.put("callbackTopMessage", attrValue);
                    } else if (attrName.equals("callbackExtraField1")) {
                        cv.put("callbackExtraField1", attrValue);
                    } else if (attrName.equals("callbackExtraField2")) {
                        cv.put("callbackExtraField2", attrValue);
                    } else if (attrName.equals("target")) {
                        cv.put("target", attrValue);
                        if (!attrValue.equals("_SAFARI")) {
                            attrValue.equals("_safary");
                        }
                    } else if (attrName.equals("x1")) {
                        float value = Float.parseFloat(attrValue);
                        cv.put("x1", value);
                    } else if (attrName.equals("y1")) {
                        float value = Float.parseFloat(attrValue);
                        cv.put("y1", value);
                    } else if (attrName.equals("x2")) {
                        float value = Float.parseFloat(attrValue);
                        cv.put("x2", value);
                    } else if (attrName.equals("y2")) {
                        float value = Float.parseFloat(attrValue);
                        cv.put("y2", value);
                    } else if (attrName.equals("jpg_url")) {
                        // The jpg_url attribute is stored under the column name jpeg_url.
                        cv.put("jpeg_url", attrValue);
                    } else if (attrName.equals("alpha")) {
                        cv.put("alpha", Integer.parseInt(attrValue));
                    } else if (attrName.equals("color")) {
                        // Stored as a packed color int produced by parseCustomColor, not as the
                        // text given.
                        cv.put("color", parseCustomColor(attrValue));
                    } else if (attrName.equals("type")) {
                        // An explicit type attribute overrides the default picked from the element
                        // name below.
                        type = Integer.parseInt(attrValue);
                        cv.put("type", type);
                    } else if (attrName.equals("rollover_id")) {
                        rollover_id = Integer.parseInt(attrValue);
                        cv.put("rollover_id", rollover_id);
                    } else if (attrName.equals("description")) {
                        cv.put("description", attrValue);
                    } else if (attrName.equals("advertiser")) {
                        cv.put("advertiser", attrValue);
                    } else if (attrName.equals("keeporiginalsize")) {
                        boolean flag = Boolean.parseBoolean(attrValue);
                        cv.put("keeporiginalsize", flag ? 1 : 0);
                    } else if (attrName.equals("non_ad_name")) {
                        cv.put("non_ad_name", attrValue);
                    }
                }

                // Default type from the element name: video 2, audio 5, swf 7, and link or
                // slideshow 1. For example, an audio element with no type attribute gets 5 and
                // becomes an AudioLink; a slideshow element needs type 17 to become a
                // CarouselLink.
                if (!cv.containsKey("type")) {
                    int type;
                    if (isVideoLink) {
                        type = 2;
                    } else if (isAudioLink) {
                        type = 5;
                    } else if (isFlashLink) {
                        type = 7;
                    } else {
                        type = 1;
                    }
                    cv.put("type", type);
                    this.type = type;
                }

                // Reset so a type with no case below (for example 8) leaves link null and
                // endElement inserts nothing.
                link = null;
                String str;
                // Only type-specific fields are set in the cases; fields shared by all links are
                // filled after the switch.
                switch (type) {
                    case 1: //REGULAR LINK
                        RegularLink webLink = new RegularLink(issueId, pageId);
                        str = attributes.getValue("target");
                        if (str != null) {
                            webLink.setTarget(str);
                        }
                        link = webLink;
                        break;

                    case 2: //MP4 URL (VIDEO LINK)
                        VideoMP4Link videoLink = new VideoMP4Link(issueId, pageId);
                        videoLink.setUrl(attributes.getValue("mp4_url"));
                        videoLink.setSmallIconUrl(attributes.getValue("jpg_url"));
                        str = attributes.getValue("autostart");
                        // A missing autostart or popup attribute means false.
                        videoLink.setAutoPlay(str != null ? Boolean.parseBoolean(str) : false);
                        str = attributes.getValue("popup");
                        videoLink.setPopup(str != null ? Boolean.parseBoolean(str) : false);
                        videoLink.setSmallIconUrl(attributes.getValue("jpg_url"));
                        link = videoLink;
                        break;

                    case 3: //LINK TO EMAIL
                        EmailLink emailLink = new EmailLink(issueId, pageId);
                        link = emailLink;
                        break;

                    case 4: //SEE PAGE
                        PageLink pageLink = new PageLink(issueId, pageId);
                        link = pageLink;
                        break;

                    case 5: //MP3 Player
                        AudioLink audioLink = new AudioLink(issueId, pageId);
                        audioLink.setUrl(attributes.getValue("url"));
                        audioLink.setSmallIconUrl(attributes.getValue("jpg_url"));
                        link = audioLink;
                        break;

                    case 6: //article Link
                        ArticleLink articleLink = new ArticleLink(issueId, pageId);
                        // Integer.parseInt on a missing article_id throws NumberFormatException,
                        // which is not caught here and ends the parse.
                        articleLink.setArticleId(Integer.parseInt(attributes.getValue("article_id")));
                        link = articleLink;
                        break;

                    case 7: //SWF URL
                        SWFLink swfLink = new SWFLink(issueId, pageId);
                        swfLink.setUrl(attributes.getValue("url"));
                        // Boolean.parseBoolean(null) is false, so a missing keeporiginalsize means
                        // false.
                        swfLink.setKeepOriginalSize(Boolean.parseBoolean(attributes.getValue("keeporiginalsize")));
                        link = swfLink;
                        break;

                    case 10: //BRC link
                        BRCLink brcLink = new BRCLink(issueId, pageId);
                        brcLink.setTopMessage(attributes.getValue("callbackTopMessage"));
                        brcLink.setExtraField1(attributes.getValue("callbackExtraField1"));
                        brcLink.setExtraField2(attributes.getValue("callbackExtraField2"));
                        link = brcLink;
                        break;

                    case 11: //Custom callback link
                        CallbackLink customCallbackLink = new CallbackLink(issueId, pageId);
                        customCallbackLink.setTopMessage(attributes.getValue("callbackTopMessage"));
                        customCallbackLink.setExtraField1(attributes.getValue("callbackExtraField1"));
                        customCallbackLink.setExtraField2(attributes.getValue("callbackExtraField2"));
                        link = customCallbackLink;
                        break;

                    case 12: //Rollover link
                        // Only the first rollover link of the document starts the downloader;
                        // later ones are queued on the same rd.
                        if (rollowerDownloadRequired) {
                            rd = new RolloverDownloader(issueId, pageId, db);
                            rd.addRolloverListener((IOnRolloverLoadedListener) listener);
                            rollowerDownloadRequired = false;
                            rd.start();
                        }
                        RolloverLink rolloverLink = new RolloverLink(issueId, pageId);
                        // rollover_id comes from the field, so it is this element's value only
                        // when the element carries the attribute.
                        rolloverLink.setRolloverId(rollover_id);
                        rd.setRolloverToFillWithData(rolloverLink);
                        link = rolloverLink;
                        break;

                    case 17: //SlideShow link
                        // Each slideshow element gets its own downloader, built from the linkId
                        // and slideShowUrl read in the attribute loop above.
                        sd = new SlideShowDownloader(issueId, pageId, linkId, slideShowUrl, db);
                        CarouselLink slideShowLink = new CarouselLink(issueId, pageId);
                        slideShowLink.setId(linkId); // the key LinkDB finds it by
                        LinkDB.setSlideshowLinkFromFactory(slideShowLink);
                        str = attributes.getValue("popup");
                        slideShowLink.setPopup(str != null ? Boolean.parseBoolean(str) : false);
                        // The downloader is started only after the link has its id and popup flag
                        // set.
                        sd.setSlideShowToFillWithData(slideShowLink);
                        sd.start();
                        link = slideShowLink;
                        break;

                    case 19: //HTML link
                        HTMLLink htmlLink = new HTMLLink(issueId, pageId);
                        htmlLink.setUrl(attributes.getValue("url"));
                        // Each HTML link starts its own downloader at once, before the common
                        // fields below are set.
                        HTMLLinkDownloader htmlDl = new HTMLLinkDownloader(htmlLink, issueId, pageId, db);
                        htmlDl.addHTMLListener((IOnDownloadHTMLListener) listener);
                        htmlDl.start();
                        link = htmlLink;
                        break;
                }
                // Any exception while setting the common fields is logged and sets link to null,
                // so endElement skips the element; downloaders started in the switch keep running.
                // alpha and color are read without null checks, so an element lacking either ends
                // up here.
                if (link != null) {
                    try {
                        assert (attributes.getValue("link_id") != null);
                        link.setId(linkId);
                        // Audio, video, swf and HTML links keep the URL set in the switch. Every
                        // other type takes report_url with its spaces removed when present, and
                        // url otherwise.
                        if (link.getType() != 5 && link.getType() != 2 && link.getType() != 7 && link.getType() != 19 && link != null) {
                            String repUrl = attributes.getValue("report_url");
                            if (repUrl != null) {
                                // strip all spaces from the report URL
                                StringBuilder sUrl = new StringBuilder(repUrl);
                                // i advances only past a kept character, because delete moves the
                                // next character into position i; for "a b", index 1 holds 'b'
                                // after the space is removed.
                                for (int i = 0; i < sUrl.length(); ) {
                                    char c = sUrl.charAt(i);
                                    if (c == ' ') {
                                        sUrl = sUrl.delete(i, i + 1);
                                    } else {
                                        ++i;
                                    }
                                }
                                repUrl = sUrl.toString();
                                link.setUrl(repUrl);
                            } else {
                                link.setUrl(attributes.getValue("url"));
                            }
                        }
                        String advId = attributes.getValue("advertiser_id");
                        if (advId != null) {
                            link.setAdvertiserId(Integer.parseInt(advId));
                        }
                        advId = attributes.getValue("advertiser");
                        if (advId != null) {
                            link.setAdvertiserOmnitureString(advId);
                        }
                        String rollvId = attributes.getValue("rollover_id");
                        if (rollvId != null) {
                            link.setRolloverId(Integer.parseInt(rollvId));
                        }
                        String nonAdName = attributes.getValue("non_ad_name");
                        // The name comes from non_ad_name and is set to null when that attribute
                        // is missing.
                        link.setName(nonAdName);
                        str = attributes.getValue("x1");
                        // A missing coordinate becomes 0 on the Link, matching the column defaults
                        // used in endElement.
                        link.setX1(str != null ? Float.parseFloat(str) : 0f);
                        str = attributes.getValue("y1");
                        link.setY1(str != null ? Float.parseFloat(str) : 0f);
                        str = attributes.getValue("x2");
                        link.setX2(str != null ? Float.parseFloat(str) : 0f);
                        str = attributes.getValue("y2");
                        link.setY2(str != null ? Float.parseFloat(str) : 0f);
                        link.setDescription(attributes.getValue("description"));
                        link.setAlpha(Integer.parseInt(attributes.getValue("alpha")));
                        link.setColor(parseCustomColor(attributes.getValue("color")));
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception occured on parsing common XML link data, issue id==" + issueId + ", page id==" + pageId);
                        Log.e(TAG, ex.getMessage());
                        link = null;
                    }
                } else {
                    Log.v(TAG, "NULL link! issue id==" + issueId + ", page id==" + pageId);
                }
            }
        } else {
            // Removing this page's old rows when the container opens keeps a repeated parse from
            // leaving two copies of each link and count.
            db.delete("links", "iid=" + issueId + " AND pageid=" + pageId, null);
            db.delete("linksize", "iid=" + issueId + " AND pageid=" + pageId, null);
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Same five element names as in startElement, so every started element is closed here.
        if ("link".equals(localName) || "video".equals(localName) || "audio".equals(localName) || "swf".equals(localName) || "slideshow".equals(localName)) {
            if (link != null) {
                // Without link_id no row is inserted and the link is not added to the list; this
                // early return also skips the superclass call.
                if (!cv.containsKey("link_id") || !cv.containsKey("type")) {
                    return;
                }
                // Coordinates, alpha and color get defaults when their attributes were absent, so
                // these columns are always filled.
                if (!cv.containsKey("x1")) {
                    cv.put("x1", 0.0f);
                }
                if (!cv.containsKey("y1")) {
                    cv.put("y1", 0.0f);
                }
                if (!cv.containsKey("x2")) {
                    cv.put("x2", 0.0f);
                }
                if (!cv.containsKey("y2")) {
                    cv.put("y2", 0.0f);
                }
                if (!cv.containsKey("alpha")) {
                    cv.put("alpha", 100.0f);
                }
                if (!cv.containsKey("color")) {
                    cv.put("color", Color.BLACK);
                }
                if (links == null) {
                    links = new ArrayList<Link>();
                }
                // The link is added before the insert, so it stays in the list even when the
                // insert fails.
                links.add(link);

                try {
                    // SQLiteDatabase.insert reports most SQL errors by returning -1, which is not
                    // checked; the catch logs any exception thrown instead.
                    db.insert("links", null, cv);
                } catch (Exception ex) {
                    Log.e(TAG, "Error when inserting Link into DB: issue id==" + issueId + ", page id==" + pageId);
                    Log.e(TAG, "ContentValues: " + cv.toString());
                }
            }
        } else if ("links".equals(localName)) {
            // cv is reused for the single count row that closes the page.
            cv.clear();
            cv.put("iid", issueId);
            cv.put("pageid", pageId);
            // Zero when no element completed, because links is still null.
            if (links == null) {
                cv.put("linksize", 0);
            } else {
                cv.put("linksize", links.size());
            }
            db.insert("linksize", null, cv);
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * Returns the list being built, or null if no link completed; it is complete only after the
     * links element has closed.
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Turns the color attribute into a packed color int. A six-character value other than "GGGGGG"
     * is parsed as a hex RGB color; "G" and "GGGGGG" give white; a shorter value is left-padded
     * with zeros, so "f0" becomes "#0000f0". A value longer than six characters makes cLength
     * negative, and the array allocation throws NegativeArraySizeException. A null argument throws
     * NullPointerException at length().
     */
    private int parseCustomColor(String customColor) {
        int color, cLength;
        if (customColor.length() == 6 && !customColor.equals("GGGGGG")) {
            // Color.parseColor with six hex digits gives a fully opaque color and throws
            // IllegalArgumentException for characters that are not hex.
            color = Color.parseColor("#" + customColor);
        } else if (customColor.equals("G") || customColor.equals("GGGGGG")) {
            color = Color.parseColor("#ffffff");
        } else {
            // left-pad short values with zeros to six hex digits
            cLength = 6 - customColor.length();
            char[] cAlpha = new char[cLength];
            Arrays.fill(cAlpha, '0');
            color = Color.parseColor("#" + String.valueOf(cAlpha) + customColor);
        }
        return color;
    }
}
