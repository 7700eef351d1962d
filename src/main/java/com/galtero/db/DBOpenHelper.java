/*
 * Defines the local SQLite schema and opens it through Android's SQLiteOpenHelper. Public string
 * constants name every table and column, and the CREATE statements are built by concatenating
 * those constants. The framework calls onCreate for a new file, or onUpgrade when the stored
 * version is below DB_VERSION, and then calls onOpen on every open. onCreate and onOpen run the
 * same CREATE ... IF NOT EXISTS statements, so a missing table is recreated empty while an
 * existing table keeps its current columns. Any change to the columns of an existing table
 * therefore has to go through onUpgrade's version-chained steps.
 */
package com.galtero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydador.landscapearchitectbusiness.R;

/**
 * Callers reach the database through the inherited getWritableDatabase or getReadableDatabase.
 * Each instance is bound to one file whose name includes a string resource, so every helper built
 * from a context that resolves the same resource opens the same file.
 */
public class DBOpenHelper extends SQLiteOpenHelper {


	/**
	 * Column names for the favorites table. CREATE_FAVORITE_TABLE and onOpen write these names out
	 * literally instead of concatenating the constants. Renaming a constant here therefore changes
	 * the queries that use it, but not the column the table was created with.
	 */
	public static final String FAVORITES_TABLE_NAME = "favorites";	
	public static final String FAVORITE_FIELD_MID = "mid";
	public static final String FAVORITE_FIELD_ISSUEID = "issueid";
	public static final String FAVORITE_FIELD_PAGENUM = "pagenum";
	public static final String FAVORITE_FIELD_NOTE = "note";
	public static final String FAVORITE_FIELD_NAME = "pagename";
	public static final String FAVORITE_FIELD_URL = "url";
	
	/**
	 * Each row stores one BLOB per issue. The id column is declared INTEGER PRIMARY KEY, which in
	 * SQLite makes it an alias of the rowid. A second plain insert with the same id therefore
	 * fails on the key instead of adding a row.
	 */
	public static final String PARSEDISSUES_TABLE_NAME = "issues";	
	public static final String PARSEDISSUES_FIELD_ISSUEID = "id";
	public static final String PARSEDISSUES_FIELD_BINARYPARSEDISSUE = "value";

	/**
	 * The articles table declares no key, so the same (issueid, articleid, pagenumber) triple may
	 * be stored more than once. articleid is INTEGER and sharedurl is TEXT, matching the types in
	 * CREATE_ARTICLES_TABLE.
	 */
	public static final String ARTICLES_TABLE_NAME = "articles";
	public static final String ARTICLES_FIELD_ISSUEID = "issueid";
	public static final String ARTICLES_FIELD_SHAREDURL = "sharedurl";
	public static final String ARTICLES_FIELD_ARTICLEID = "articleid";
	public static final String ARTICLES_FIELD_TITLE = "title";
	public static final String ARTICLES_FIELD_AUTHOR = "author";
	public static final String ARTICLES_FIELD_PAGENUM = "pagenumber";
	public static final String ARTICLES_FIELD_NOTE = "note";
	
	
	/**
	 * The layout matches the issues table: one BLOB per id in an INTEGER PRIMARY KEY column.
	 * PARSEDADVERTISERS_FIELD_ISSUEID names its column "id", the same string as
	 * PARSEDISSUES_FIELD_ISSUEID, but the two belong to different tables.
	 */
	public static final String PARSEDADVERTISERS_TABLE_NAME = "advertisers";	
	public static final String PARSEDADVERTISERS_FIELD_ISSUEID = "id";
	public static final String PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS = "value";
	
	/**
	 * fullissues is keyed by issue_id alone, so each issue has at most one row, holding a single
	 * INTEGER in the interstitial column.
	 */
	public static final String ISSUEFULL_TABLE_NAME = "fullissues";
	public static final String ISSUEFULL_FIELD_ISSUEID = "issue_id";
	public static final String ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG = "interstitial";
	
	/**
	 * Queue rows are keyed by issue_id, so an issue can appear in the queue only once. The
	 * remaining columns are all INTEGER, including the ismediaload flag, which SQLite stores as a
	 * plain number.
	 */
	public static final String ISSUEQUEUE_TABLE_NAME = "fullissuequeue";
	public static final String ISSUEQUEUE_FIELD_ID = "issue_id";
	public static final String ISSUEQUEUE_FIELD_AMGID = "issuequeue_magid";
	public static final String ISSUEQUEUE_FIELD_STARTPAGE = "startpage";
	public static final String ISSUEQUEUE_FIELD_PAGESPERISSUE = "numpages";
	public static final String ISSUEQUEUE_FIELD_WITHMEDIA = "ismediaload";
	
	/**
	 * The key is (issue_id, pageidx), so each page index within an issue has exactly one pagename.
	 * Inserting a second name for the same index conflicts with the existing row.
	 */
	public static final String FULLISSUEPAGES_TABLE_NAME = "fullissuepages";
	public static final String FULLISSUEPAGES_FIELD_ID = "issue_id";
	public static final String FULLISSUEPAGES_FIELD_PAGENAME = "pagename";
	public static final String FULLISSUEPAGES_FIELD_PAGEIDX = "pageidx";
	
	/**
	 * offline has one row per id. offline_keywords, defined next, declares no key, so any number
	 * of keyword rows may share an id and a pageidx.
	 */
	public static final String OFFLINESEARCHES_TABLE = "offline";	
	public static final String OFFLINESEARCHES_FIELD_ID = "id";
	public static final String OFFLINESEARCHES_FIELD_NAME = "issuename";
	public static final String OFFLINESEARCHES_FIELD_PUBLICATION = "pubname";
	
	public static final String OFFLINESEARCHDATA_TABLE = "offline_keywords";	
	public static final String OFFLINESEARCHDATA_FIELD_ID = "id";
	public static final String OFFLINESEARCHDATA_FIELD_PAGEINDEX = "pageidx";
	public static final String OFFLINESEARCHDATA_FIELD_PICURL = "picurl";
	public static final String OFFLINESEARCHDATA_FIELD_TITLE = "title";
	public static final String OFFLINESEARCHDATA_FIELD_KEYWORDS = "keywords";
	
	/**
	 * current_page is keyed by (mid, issueid), so each magazine and issue pair holds one page
	 * number and one authprefs BLOB. Saving a new position for the same pair conflicts with the
	 * old row unless the caller replaces or updates it.
	 */
	public static final String CURRENTPAGE_TABLE_NAME = "current_page";	
	public static final String CURRENTPAGE_FIELD_MID = "mid";
	public static final String CURRENTPAGE_FIELD_ISSUEID = "issueid";
	public static final String CURRENTPAGE_FIELD_PAGENUM = "pagenum";
	public static final String CURRENTPAGE_FIELD_BINAUTHPREFS = "authprefs";
	
	/**
	 * Thumbnails are keyed by their picurl TEXT value, with the image bytes stored as a BLOB in
	 * the data column. Each URL therefore maps to at most one stored thumbnail.
	 */
	public static final String SEARCHRESULTSTHUMB_TABLE = "search_thumbs";	
	public static final String SEARCHRESULTSTHUMB_FIELD_URL = "picurl";
	public static final String SEARCHRESULTSTHUMB_FIELD_THUMB = "data";
	
	/**
	 * The cache table has no key. Only newcacheidx on (resource_url, issueid) speeds up lookups,
	 * so the same URL may appear under several issue ids, or more than once under one. Lookups on
	 * resource_url alone can also use that index because it is the leading column.
	 */
	public static final String CACHE_TABLE_NAME = "newcache";	
	public static final String CACHE_FIELD_URL = "resource_url";
	public static final String CACHE_FIELD_LOCAL = "filename";
	public static final String CACHE_FIELD_ISPERSISTENT = "persist";
	public static final String CACHE_FIELD_SIZE = "filesize";
	public static final String CACHE_FIELD_ISSUEID = "issueid";
	
	/**
	 * The auth table's key is issueid alone. magazineid_forauth is an ordinary column, so two rows
	 * with the same issue id but different magazine ids cannot coexist. isfree is INTEGER.
	 */
	public static final String ISSUEAUTHDATA_TABLE = "auth";
	public static final String ISSUEAUTHDATA_FIELD_MAGID = "magazineid_forauth";
	public static final String ISSUEAUTHDATA_FIELD_ID = "issueid";
	public static final String ISSUEAUTHDATA_FIELD_LOGIN = "login";
	public static final String ISSUEAUTHDATA_FIELD_PASSWORD = "password";
	public static final String ISSUEAUTHDATA_FIELD_COUPONID = "couponid";
	public static final String ISSUEAUTHDATA_FIELD_FREEACCESS = "isfree";
	
	/**
	 * richmedia is keyed by (issueid, sequentialpage, linkid), so each link on a given sequential
	 * page of an issue has one media entry. ispopup and mediatype are INTEGER, and url and mp4url
	 * are TEXT.
	 */
	public static final String ISSUEMEDIA_TABLE = "richmedia";	
	public static final String ISSUEMEDIA_FIELD_ID = "issueid";
	public static final String ISSUEMEDIA_FIELD_PAGE = "sequentialpage";
	public static final String ISSUEMEDIA_FIELD_LINKID = "linkid";	
	public static final String ISSUEMEDIA_FIELD_URL = "url";
	public static final String ISSUEMEDIA_FIELD_MP4URL = "mp4url";
	public static final String ISSUEMEDIA_FIELD_POPUP = "ispopup";
	public static final String ISSUEMEDIA_FIELD_NAME = "name";
	public static final String ISSUEMEDIA_FIELD_TYPE = "mediatype";
	
	/**
	 * The key is (issueid, helpimageurl), so an issue can list several help images, each URL once,
	 * with its width and height stored as INTEGER.
	 */
	public static final String ISSUEHELP_TABLE = "help";	
	public static final String ISSUEHELP_FIELD_ISSUEID = "issueid";
	public static final String ISSUEHELP_FIELD_HELPIMAGEURL = "helpimageurl";
	public static final String ISSUEHELP_FIELD_HELPIMAGEWIDTH = "helpimage_width";
	public static final String ISSUEHELP_FIELD_HELPIMAGEHEIGHT = "helpimage_height";
	
	
	/**
	 * All three columns form the key, type being TEXT. One parent page may therefore carry several
	 * interstitials as long as their types differ, and a repeated triple conflicts.
	 */
	public static final String INTERSTITIAL_TABLE = "interstitials";
	public static final String INTERSTITIAL_FIELD_ISSUEID = "issueid";
	public static final String INTERSTITIAL_FIELD_PARENTPAGEID = "parentpage";
	public static final String INTERSTITIAL_FIELD_TYPE = "type";
	
	
	
	/**
	 * The pages table declares no primary key. mid, iid, type and id are NOT NULL, width and
	 * height are REAL, and hPos, vPos and sizetype are TEXT. pageidIndex and sequentialPageIndex
	 * let a page within a magazine and issue be found either by its id or by its sequential page.
	 * SPECIALPAGE_FIELD_* further down reuse most of these exact strings for a separate table.
	 */
	public static final String PAGE_TABLE = "pages";	
	public static final String PAGE_FIELD_MAGAZINEID = "mid";
	public static final String PAGE_FIELD_ISSUEID = "iid";
	public static final String PAGE_FIELD_TYPE = "type";
	public static final String PAGE_FIELD_ID = "id";
	public static final String PAGE_FIELD_URL = "url";
	public static final String PAGE_FIELD_THUMBURL = "thumb";
	public static final String PAGE_FIELD_PDFURL = "pdf";
	public static final String PAGE_FIELD_SEQPAGE = "sequential_page";
	public static final String PAGE_FIELD_SEQUENCE = "sequence";
	public static final String PAGE_FIELD_NAME = "name";
	public static final String PAGE_FIELD_WIDTH = "width";
	public static final String PAGE_FIELD_HEIGHT = "height";
	public static final String PAGE_FIELD_LINKURL = "xml";
	public static final String PAGE_FIELD_CONTENT_TYPE = "contentType";
	public static final String PAGE_FIELD_ADVERTISERNAME  = "advertiser";
	public static final String PAGE_FIELD_STATUS = "status";
	public static final String PAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	public static final String PAGE_FIELD_ROTATION = "rotation";
	public static final String PAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	public static final String PAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	public static final String PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	public static final String PAGE_FIELD_SIZETYPE = "sizetype";
	public static final String PAGE_FIELD_HPOS = "hPos";
	public static final String PAGE_FIELD_VPOS = "vPos";
	
	/**
	 * In links, the issue and page columns are "iid" and "pageid", the same strings linksize uses.
	 * The html, rollover and slideshow tables use prefixed names instead (hiid, riid,
	 * slideshow_iid and so on). Each column name is therefore distinct from these, and a join with
	 * links can name it without a table qualifier.
	 */
	public static final String LINK_TABLE_NAME = "links";	
	public static final String LINK_FIELD_ISSUEID = "iid";
	public static final String LINK_FIELD_PAGEID = "pageid";
	public static final String LINK_FIELD_LINKID = "link_id";
	public static final String LINK_FIELD_LINKTYPE = "type";
	public static final String LINK_FIELD_REPORTURL = "report_url";
	public static final String LINK_FIELD_URL = "url";	
	public static final String LINK_FIELD_ARTICLEID = "article_id";
	public static final String LINK_FIELD_ADVERTISERNAME = "advertiser_name";
	public static final String LINK_FIELD_ADVERTISERID = "advertiser_id";
	public static final String LINK_FIELD_POPUPSIZE = "popup_size";
	public static final String LINK_FIELD_POPUPFLAG = "popup";	
	public static final String LINK_FIELD_VIDEOMP4URL = "mp4_url";
	public static final String LINK_FIELD_PREVIEWURL = "preview";
	public static final String LINK_FIELD_NAME = "name";
	public static final String LINK_FIELD_AUTOSTARTFLAG = "autostart";			
	public static final String LINK_FIELD_CLOSEONFLIPFLAG = "closeOnFlip";
	public static final String LINK_FIELD_FLASHVARS = "vars";
	public static final String LINK_FIELD_CALLBACKTOPMESSAGE = "callbackTopMessage";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD1 = "callbackExtraField1";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD2 = "callbackExtraField2";
	public static final String LINK_FIELD_TARGET = "target";
	public static final String LINK_FIELD_X1 = "x1";
	public static final String LINK_FIELD_Y1 = "y1";
	public static final String LINK_FIELD_X2 = "x2";
	public static final String LINK_FIELD_Y2 = "y2";
	public static final String LINK_FIELD_ICONURL = "jpeg_url";	
	public static final String LINK_FIELD_ALPHA = "alpha";
	public static final String LINK_FIELD_COLOR = "color";
	public static final String LINK_FIELD_KEEPORIGINALSIZE = "keeporiginalsize";
	public static final String LINK_FIELD_ROLLOVERID = "rollover_id";
	public static final String LINK_FIELD_LINKDESCRIPTION = "description";
	/**
	 * This constant maps to the column "advertiser", while LINK_FIELD_ADVERTISERNAME maps to
	 * "advertiser_name". Both columns exist in links, so the constants are not interchangeable.
	 * "advertiser" is also the string PAGE_FIELD_ADVERTISERNAME uses in the pages table.
	 */
	public static final String LINK_FIELD_ADVOMNITURESTRING ="advertiser";
	public static final String LINK_FIELD_NONADNAME ="non_ad_name";
	
	
	/**
	 * An html_link row is keyed by (hiid, hpid, hlink_id), so each link holds one html_resourse
	 * text. The constant keeps the column's spelling, and queries must use the constant to match
	 * it.
	 */
	public static final String HTML_LINK_TABLE_NAME = "html_link";	
	public static final String HTML_LINK_FIELD_ISSUEID = "hiid";
	public static final String HTML_LINK_FIELD_PAGEID = "hpid";
	public static final String HTML_LINK_FIELD_LINKID = "hlink_id";
	public static final String HTML_LINK_FIELD_HTMLRESOURSE = "html_resourse";
	
	/**
	 * The rollover key adds rrollover_id to issue, page and link. A single link can therefore own
	 * several rollover rows, one per rollover id.
	 */
	public static final String ROLLOVER_LINK_TABLE_NAME = "rollover_links";	
	public static final String ROLLOVER_LINK_FIELD_ISSUEID = "riid";
	public static final String ROLLOVER_LINK_FIELD_PAGEID = "rpid";
	public static final String ROLLOVER_LINK_FIELD_LINKID = "rlink_id";
	public static final String ROLLOVER_LINK_FIELD_ROLLOVERID = "rrollover_id";
	
	/**
	 * The five color columns below are INTEGER DEFAULT 0, so an insert that omits one stores 0.
	 * sticky is TEXT and defaults to NULL.
	 */
	public static final String ROLLOVER_LINK_FIELD_OUTLINECOLOR = "outline_color";
	public static final String ROLLOVER_LINK_FIELD_STICKY = "sticky";
	public static final String ROLLOVER_LINK_FIELD_BOXFILLCOLOR = "boxfillColor";
	public static final String ROLLOVER_LINK_FIELD_TITLECOLOR = "titleColor";
	public static final String ROLLOVER_LINK_FIELD_DESCRIPTIONCOLOR = "descriptionColor";
	public static final String ROLLOVER_LINK_FIELD_PRICECOLOR = "priceColor";
	public static final String ROLLOVER_LINK_FIELD_LINKSCOLOR = "linksColor";

	
	/**
	 * Most of these are TEXT DEFAULT NULL. featured is INTEGER NOT NULL, so every insert into
	 * rollover_links must supply it or the insert fails. jpg_width, jpg_height, sku_category_id
	 * and brand_id default to 0.
	 */
	public static final String ROLLOVER_LINK_FIELD_SHADOW = "shadow";
	public static final String ROLLOVER_LINK_FIELD_PRICE = "price";
	public static final String ROLLOVER_LINK_FIELD_IMAGEURL = "imageURL";
	public static final String ROLLOVER_LINK_FIELD_LARGEIMAGEURL = "large_imageURL";
	public static final String ROLLOVER_LINK_FIELD_TITLE = "title";
	public static final String ROLLOVER_LINK_FIELD_DESCRIPTION = "description";
	public static final String ROLLOVER_LINK_FIELD_DESCRIPTION_LONG = "description_long";
	public static final String ROLLOVER_LINK_FIELD_FEATURED = "featured";
	public static final String ROLLOVER_LINK_FIELD_PURCHASEURL = "purchase_url";
	public static final String ROLLOVER_LINK_FIELD_JPGWIDTH = "jpg_width";
	public static final String ROLLOVER_LINK_FIELD_JPGHEIGHT = "jpg_height";
	public static final String ROLLOVER_LINK_FIELD_SKUCATEGORYNAME = "sku_category_name";
	public static final String ROLLOVER_LINK_FIELD_BRANDNAME = "brand_name";
	public static final String ROLLOVER_LINK_FIELD_SKUCATEGORYID = "sku_category_id";
	public static final String ROLLOVER_LINK_FIELD_BRANDID = "brand_id";
	public static final String ROLLOVER_LINK_FIELD_FOOTER = "footer";
	public static final String ROLLOVER_LINK_FIELD_WISHLIST = "wishlist";
	public static final String ROLLOVER_LINK_FIELD_FOOTERURL = "footerurl";
	/**
	 * Both columns are declared TEXT. Under SQLite type affinity an integer written to them is
	 * stored as text, so writing 1 reads back as the string "1".
	 */
	public static final String ROLLOVER_LINK_FIELD_HASSKU = "has_sku";
	public static final String ROLLOVER_LINK_FIELD_ISADDEDTOWISHLIST = "is_added_to_wishlist";
	
	/**
	 * Slide columns are all prefixed slide_, and each slide row is identified by its link id and
	 * slide id.
	 */
	public static final String SLIDE_LINK_TABLE_NAME = "slide_table";	
	public static final String SLIDE_LINK_SOURCE = "slide_source";
	public static final String SLIDE_LINK_TEXT = "slide_text";
	public static final String SLIDE_LINK_URL = "slide_url";	
	public static final String SLIDE_LINKID = "slide_lid";
	public static final String SLIDE_SLIDEID = "slide_sid";
	
	/**
	 * Slideshow settings are stored once per (slideshow_iid, slideshow_pid, slideshow_lid).
	 * slideshow_delay and slideshow_lid default to -1 when omitted, and the image width and height
	 * are plain INTEGER.
	 */
	public static final String SLIDESHOW_LINK_TABLE_NAME = "slide_show_table";
	public static final String SLIDESHOWLINK_AUTOSLIDE = "slideshow_autoslide";
	public static final String SLIDESHOWLINK_DELAY = "slideshow_delay";
	public static final String SLIDESHOWLINK_LASTPAGEOPTION = "slideshow_lpo";
	public static final String SLIDESHOWLINK_LEFTICON = "slideshow_lefticon";
	public static final String SLIDESHOWLINK_RIGHTICON = "slideshow_righticon";
	public static final String SLIDESHOWLINK_FULLSCREENICON = "slideshow_fullscreenicon";
	public static final String SLIDESHOWLINK_JPEGWIDTH = "slideshow_jpegwidth";
	public static final String SLIDESHOWLINK_JPEGHEIGHT = "slideshow_jpegheight";
	public static final String SLIDESHOWLINK_LINKID = "slideshow_lid";
	public static final String SLIDESHOWLINK_ISSUEID = "slideshow_iid";
	public static final String SLIDESHOW_LINK_PAGEID = "slideshow_pid";
	
	
	
	/**
	 * Every column is prefixed sku_, so none repeats a rollover_links column name. Rows are keyed
	 * by (sku_rrollover_id, sku_rrollover_cku_id), so one rollover can list many SKUs, each id
	 * once.
	 */
	public static final String ROLLOVERSKU_LINK_TABLE_NAME = "sku_rollover_links";	
	
	public static final String ROLLOVERSKU_LINK_FIELD_ROLLOVERID = "sku_rrollover_id";
	public static final String ROLLOVERSKU_LINK_FIELD_ROLLOVERSKUID = "sku_rrollover_cku_id";
	public static final String ROLLOVERSKU_LINK_FIELD_SHADOW = "sku_shadow";
	public static final String ROLLOVERSKU_LINK_FIELD_PRICE = "sku_price";
	public static final String ROLLOVERSKU_LINK_FIELD_IMAGEURL = "sku_imageURL";
	public static final String ROLLOVERSKU_LINK_FIELD_LARGEIMAGEURL = "sku_large_imageURL";	
	public static final String ROLLOVERSKU_LINK_FIELD_DESCRIPTION = "sku_description";
	public static final String ROLLOVERSKU_LINK_FIELD_DESCRIPTION_LONG = "sku_description_long";
	public static final String ROLLOVERSKU_LINK_FIELD_FEATURED = "sku_featured";
	public static final String ROLLOVERSKU_LINK_FIELD_SKUCATEGORYNAME = "sku_sku_category_name";
	public static final String ROLLOVERSKU_LINK_FIELD_BRANDNAME = "sku_brand_name";
	public static final String ROLLOVERSKU_LINK_FIELD_SKUCATEGORYID = "sku_sku_category_id";
	public static final String ROLLOVERSKU_LINK_FIELD_BRANDID = "sku_brand_id";
	public static final String ROLLOVERSKU_LINK_FIELD_WISHLIST = "sku_wishlist";
	public static final String ROLLOVERSKU_LINK_FIELD_LOCALPATH = "sku_local_path";
	public static final String ROLLOVERSKU_LINK_FIELD_OLDID = "sku_old_id";
	public static final String ROLLOVERSKU_LINK_FIELD_SKU = "sku_sku";
	public static final String ROLLOVERSKU_LINK_FIELD_NAME = "sku_name";
	public static final String ROLLOVERSKU_LINK_FIELD_UNITTYPE = "sku_unit_type";
	public static final String ROLLOVERSKU_LINK_FIELD_SKUURL = "sku_url";
	public static final String ROLLOVERSKU_LINK_FIELD_CURRENCY = "sku_currency";
	public static final String ROLLOVERSKU_LINK_FIELD_PRICEDESC = "sku_price_desc";
	
	/**
	 * linksize holds one INTEGER per (iid, pageid), because those two columns form the key; a
	 * second row for the same page conflicts.
	 */
	public static final String LINKPRESENCE_TABLE_NAME = "linksize";	
	public static final String LINKPRESENCE_FIELD_ISSUEID = "iid";
	public static final String LINKPRESENCE_FIELD_PAGEID = "pageid";
	public static final String LINKPRESENCE_FIELD_LINKNO = "linksize";
	
	/**
	 * Every column is part of the key, so a wishlist row only records that a rollover on a given
	 * issue and page is present. Inserting the same triple twice conflicts.
	 */
	public static final String WISHLIST_TABLE_NAME = "wishlist";
	public static final String WISHLIST_FIELD_ISSUEID = "wiid";
	public static final String WISHLIST_FIELD_PAGEID = "wpid";
	public static final String WISHLIST_FIELD_ROLLOVERID = "wrolloverid";
	
	/**
	 * wishlist_checkbox keeps at most one row per rollover id, because w_checkbox_rid is the sole
	 * key column.
	 */
	public static final String WISHLIST_CHECKBOX_TABLE_NAME = "wishlist_checkbox";
	public static final String WISHLIST_CHECKBOX_ROLLOVER_ID = "w_checkbox_rid";	
	public static final String WISHLIST_CHECKBOX_PRESENCE = "w_checkbox_presence";
	
	/**
	 * specpages reuses the pages column names and adds parent and specpagetype. Its key spans mid,
	 * iid, parent, specpagetype, sequential_page and sequence, so two special pages differ only if
	 * one of those six values differs.
	 */
	public static final String SPECIALPAGE_TABLE_NAME = "specpages";	
	public static final String SPECIALPAGE_FIELD_MAGAZINEID = "mid";
	public static final String SPECIALPAGE_FIELD_ISSUEID = "iid";
	public static final String SPECIALPAGE_FIELD_PARENTPAGEID = "parent";
	public static final String SPECIALPAGE_FIELD_SPECPAGETYPE = "specpagetype";
	public static final String SPECIALPAGE_FIELD_ID = "id";
	public static final String SPECIALPAGE_FIELD_URL = "url";
	public static final String SPECIALPAGE_FIELD_THUMBURL = "thumb";
	public static final String SPECIALPAGE_FIELD_PDFURL = "pdf";
	public static final String SPECIALPAGE_FIELD_SEQPAGE = "sequential_page";
	public static final String SPECIALPAGE_FIELD_SEQUENCE = "sequence";
	public static final String SPECIALPAGE_FIELD_NAME = "name";
	public static final String SPECIALPAGE_FIELD_WIDTH = "width";
	public static final String SPECIALPAGE_FIELD_HEIGHT = "height";
	public static final String SPECIALPAGE_FIELD_LINKURL = "xml";
	public static final String SPECIALPAGE_FIELD_CONTENT_TYPE = "contentType";
	public static final String SPECIALPAGE_FIELD_ADVERTISERNAME  = "advertiser";
	public static final String SPECIALPAGE_FIELD_STATUS = "status";
	public static final String SPECIALPAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	public static final String SPECIALPAGE_FIELD_ROTATION = "rotation";
	public static final String SPECIALPAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	public static final String SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	public static final String SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	public static final String SPECIALPAGE_FIELD_SIZETYPE = "sizetype";
	public static final String SPECIALPAGE_FIELD_HPOS = "hPos";
	public static final String SPECIALPAGE_FIELD_VPOS = "vPos";
	
	/**
	 * issuelistheader has one row per magazine, because mid is its INTEGER PRIMARY KEY.
	 * rightToLeft and reportGeo are stored as INTEGER.
	 */
	public static final String ISSUEHEADER_TABLE_NAME = "issuelistheader";
	public static final String ISSUEHEADER_FIELD_MAGAZINEID ="mid";
	public static final String ISSUEHEADER_FIELD_NAME ="name";
	public static final String ISSUEHEADER_FIELD_IPHONEURL ="iphone_url";
	public static final String ISSUEHEADER_FIELD_IPADURL ="ipad_url";
	public static final String ISSUEHEADER_FIELD_RTL_FLAG ="rightToLeft";
	public static final String ISSUEHEADER_FIELD_IPHONEAPPLEIDENT ="iphone_apple_identifier";
	public static final String ISSUEHEADER_FIELD_IPADAPPLEIDENT ="ipad_apple_identifier";
	public static final String ISSUEHEADER_FIELD_PRINTERID ="printerid";
	public static final String ISSUEHEADER_FIELD_PUBLISHERID ="publisherid";
	public static final String ISSUEHEADER_FIELD_REPORTGEO_FLAG ="reportGeo";
	public static final String ISSUEHEADER_FIELD_NEWSICONURL ="news_icon";
	public static final String ISSUEHEADER_FIELD_NEWSPAGEURL ="news_url";
	public static final String ISSUEHEADER_FIELD_NEWSTEXT ="news";
	
	/**
	 * issuelist is keyed by (mid, order_index), not by issue_id, so each position in a magazine's
	 * list holds one issue. pIssueId and altIssueId are also added to existing files by the 2-to-3
	 * step in onUpgrade.
	 */
	public static final String ISSUELIST_TABLE_NAME = "issuelist";
	public static final String ISSUELIST_FIELD_MAGAZINEID ="mid";
	public static final String ISSUELIST_FIELD_NAME ="issue_name";
	public static final String ISSUELIST_FIELD_IMGURL ="img";
	public static final String ISSUELIST_FIELD_IMGURL320 ="img_320";
	public static final String ISSUELIST_FIELD_URL ="url";
	public static final String ISSUELIST_FIELD_ISSUEID ="issue_id";
	public static final String ISSUELIST_FIELD_PORTRAITISSUEID ="pIssueId";
	public static final String	ISSUELIST_FIELD_LANDSCAPEISSUEID = "altIssueId";
	public static final String ISSUELIST_FIELD_ORDERINDEX ="order_index";
	public static final String ISSUELIST_FIELD_DELETED_FLAG ="deleted";
	public static final String ISSUELIST_FIELD_ACTIVE_FLAG ="active";
	public static final String ISSUELIST_FIELD_RTL_FLAG ="rightToLeft";
	public static final String ISSUELIST_FIELD_PUBURL ="pub_url";
	public static final String ISSUELIST_FIELD_EMAIL ="email";
	public static final String ISSUELIST_FIELD_DESCRIPTION ="description";
	public static final String ISSUELIST_FIELD_ISSUECODE ="issue_code";

	
	/**
	 * DB_NAME is only the prefix of the file name. Both constructors append "_" and the
	 * magazine_id string resource to it.
	 */
	private static final String DB_NAME = "bluetoad";
	/**
	 * The helper compares DB_VERSION with the version stored in the file and calls onUpgrade when
	 * the file is older. onUpgrade has branches only for old versions 1 and 2. Raising this to 4
	 * without a new branch would move a version-3 file straight to 4, and its existing tables
	 * would keep their columns.
	 */
	private static final int DB_VERSION = 3;
	
	/**
	 * This statement is written as a literal, not assembled from the FAVORITE_FIELD_* constants.
	 * onOpen repeats the same text instead of referring to this constant.
	 */
	private static final String CREATE_FAVORITE_TABLE = "create table if not exists favorites (mid INTEGER,issueid INTEGER,pagenum INTEGER,note TEXT,pagename TEXT,url TEXT,PRIMARY KEY (mid,issueid,pagenum))";	
	/**
	 * The layout is id INTEGER PRIMARY KEY plus a value BLOB; the advertisers table is built with
	 * the same shape.
	 */
	private static final String CREATE_PARSEDISSUES_TABLE = "CREATE TABLE IF NOT EXISTS " + PARSEDISSUES_TABLE_NAME + " ("+PARSEDISSUES_FIELD_ISSUEID+" INTEGER PRIMARY KEY, "+PARSEDISSUES_FIELD_BINARYPARSEDISSUE+" BLOB)";
	private static final String CREATE_ARTICLES_TABLE = "CREATE TABLE IF NOT EXISTS "+ARTICLES_TABLE_NAME+" (" +
															ARTICLES_FIELD_ISSUEID +" INTEGER, "+
															ARTICLES_FIELD_SHAREDURL+" TEXT, "+
															ARTICLES_FIELD_ARTICLEID +" INTEGER, "+
															ARTICLES_FIELD_TITLE+" TEXT, "+
															ARTICLES_FIELD_AUTHOR+" TEXT, "+
															ARTICLES_FIELD_PAGENUM+" INTEGER, "+
															ARTICLES_FIELD_NOTE+" TEXT)";
	/**
	 * The index covers (issueid, articleid, pagenumber). SQLite can also use it for queries that
	 * filter on issueid alone or on issueid and articleid, but not for queries on articleid alone.
	 */
	private static final String CREATE_ARTICLES_INDEX = "CREATE INDEX IF NOT EXISTS articleidx ON " + ARTICLES_TABLE_NAME + " ( "+ARTICLES_FIELD_ISSUEID+","+ARTICLES_FIELD_ARTICLEID+","+ARTICLES_FIELD_PAGENUM+" )";
														
	private static final String CREATE_ADVERTISERS_TABLE = "CREATE TABLE IF NOT EXISTS " + PARSEDADVERTISERS_TABLE_NAME + " ("+PARSEDADVERTISERS_FIELD_ISSUEID+" INTEGER PRIMARY KEY, "+PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS+" BLOB)";
	private static final String CREATE_FULLISSUES_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEFULL_TABLE_NAME + " ("+ISSUEFULL_FIELD_ISSUEID+" INTEGER PRIMARY KEY, "+ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG+" INTEGER )";
	private static final String CREATE_FULLISSUESQUEUE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEQUEUE_TABLE_NAME + " ("+ISSUEQUEUE_FIELD_ID+" INTEGER PRIMARY KEY, "+
																										ISSUEQUEUE_FIELD_AMGID+" INTEGER, "+
																										ISSUEQUEUE_FIELD_STARTPAGE+" INTEGER, "+
																										ISSUEQUEUE_FIELD_PAGESPERISSUE+" INTEGER, "+
																										ISSUEQUEUE_FIELD_WITHMEDIA+" INTEGER )";	

	/**
	 * The columns are created in the order issue_id, pageidx, pagename, which differs from the
	 * order the constants are declared. The key is (issue_id, pageidx).
	 */
	private static final String CREATE_FULLISSUEPAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + FULLISSUEPAGES_TABLE_NAME + " ("+FULLISSUEPAGES_FIELD_ID+" INTEGER, "+FULLISSUEPAGES_FIELD_PAGEIDX+" INTEGER, "+FULLISSUEPAGES_FIELD_PAGENAME+" TEXT, PRIMARY KEY ( "+FULLISSUEPAGES_FIELD_ID+", "+FULLISSUEPAGES_FIELD_PAGEIDX+" ))";
	public static final String CREATE_OFFLINESEARCHES_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHES_TABLE + " ("+OFFLINESEARCHES_FIELD_ID+" INTEGER PRIMARY KEY, "+OFFLINESEARCHES_FIELD_NAME+" TEXT, "+OFFLINESEARCHES_FIELD_PUBLICATION+" TEXT)";
	public static final String CREATE_OFFLINESEARCHDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHDATA_TABLE + " ("+OFFLINESEARCHDATA_FIELD_ID+" INTEGER, "+OFFLINESEARCHDATA_FIELD_PAGEINDEX+" INTEGER, "+OFFLINESEARCHDATA_FIELD_PICURL+" TEXT, "+OFFLINESEARCHDATA_FIELD_TITLE+" TEXT, "+OFFLINESEARCHDATA_FIELD_KEYWORDS+" TEXT)";
	/**
	 * The key is declared at table level over mid and issueid, so neither column alone has to be
	 * unique.
	 */
	private static final String CREATE_CURRENTPAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + CURRENTPAGE_TABLE_NAME + " ("+CURRENTPAGE_FIELD_MID+" INTEGER,"+CURRENTPAGE_FIELD_ISSUEID+" INTEGER,"+CURRENTPAGE_FIELD_PAGENUM+" INTEGER, "+CURRENTPAGE_FIELD_BINAUTHPREFS+" BLOB, PRIMARY KEY ("+CURRENTPAGE_FIELD_MID+","+CURRENTPAGE_FIELD_ISSUEID+"))";
	public static final String CREATE_SEARCHRESULTSTHUMB_TABLE = "CREATE TABLE IF NOT EXISTS " + SEARCHRESULTSTHUMB_TABLE + " ( "+SEARCHRESULTSTHUMB_FIELD_URL+" TEXT PRIMARY KEY, "+SEARCHRESULTSTHUMB_FIELD_THUMB+" BLOB )";	
	/**
	 * There is no key clause, so duplicate cache rows are accepted. CREATE_CACHE_INDEX must run
	 * after this statement, because CREATE INDEX fails on a table that does not exist yet.
	 */
	public static final String CREATE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + CACHE_TABLE_NAME + " ( "+CACHE_FIELD_URL+" TEXT, "+CACHE_FIELD_LOCAL+" TEXT, "+CACHE_FIELD_ISPERSISTENT+" INTEGER, "+CACHE_FIELD_SIZE+" INTEGER, "+CACHE_FIELD_ISSUEID+" INTEGER )";
	public static final String CREATE_CACHE_INDEX = "CREATE INDEX IF NOT EXISTS newcacheidx ON " + CACHE_TABLE_NAME + " ( "+CACHE_FIELD_URL+" , "+CACHE_FIELD_ISSUEID+" )";
	/**
	 * Only issueid is inside PRIMARY KEY (...), so the magazine id column does not affect
	 * uniqueness.
	 */
	public static final String CREATE_ISSUEAUTHDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEAUTHDATA_TABLE + " ( "+ISSUEAUTHDATA_FIELD_MAGID+" INTEGER, "+ISSUEAUTHDATA_FIELD_ID+" INTEGER, "+ISSUEAUTHDATA_FIELD_LOGIN+" TEXT, "+ISSUEAUTHDATA_FIELD_PASSWORD+" TEXT, "+ISSUEAUTHDATA_FIELD_COUPONID+" TEXT, "+ISSUEAUTHDATA_FIELD_FREEACCESS+" INTEGER, PRIMARY KEY ("+ISSUEAUTHDATA_FIELD_ID+") )";
	public static final String CREATE_ISSUERICHMEDIAPRESENCE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEMEDIA_TABLE + " ( "+ISSUEMEDIA_FIELD_ID+" INTEGER, "+ISSUEMEDIA_FIELD_PAGE+" INTEGER, "+ISSUEMEDIA_FIELD_LINKID+" INTEGER, "+ISSUEMEDIA_FIELD_URL+" TEXT, "+ISSUEMEDIA_FIELD_MP4URL+" TEXT, "+ISSUEMEDIA_FIELD_POPUP+" INTEGER, "+ISSUEMEDIA_FIELD_NAME+" TEXT, "+ISSUEMEDIA_FIELD_TYPE+" INTEGER, PRIMARY KEY ("+ISSUEMEDIA_FIELD_ID+","+ISSUEMEDIA_FIELD_PAGE+","+ISSUEMEDIA_FIELD_LINKID+") )";
	public static final String CREATE_ISSUEHELP_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEHELP_TABLE + " ( "+ISSUEHELP_FIELD_ISSUEID+" INTEGER, "+ISSUEHELP_FIELD_HELPIMAGEURL+" TEXT, "+ISSUEHELP_FIELD_HELPIMAGEWIDTH+" INTEGER, "+ISSUEHELP_FIELD_HELPIMAGEHEIGHT+" INTEGER,  PRIMARY KEY ( "+ISSUEHELP_FIELD_ISSUEID+" , "+ISSUEHELP_FIELD_HELPIMAGEURL+" ))";
		
	public static final String CREATE_INTERSTITIAL_TABLE = "CREATE TABLE IF NOT EXISTS " + INTERSTITIAL_TABLE + " ( "+INTERSTITIAL_FIELD_ISSUEID+" INTEGER, "+INTERSTITIAL_FIELD_PARENTPAGEID+" INTEGER, "+INTERSTITIAL_FIELD_TYPE+" TEXT, PRIMARY KEY ( "+INTERSTITIAL_FIELD_ISSUEID+" , "+INTERSTITIAL_FIELD_PARENTPAGEID+" , "+INTERSTITIAL_FIELD_TYPE+" ))";	
	/**
	 * The four NOT NULL columns make an insert fail unless mid, iid, type and id are all given.
	 * Every other column accepts NULL.
	 */
	private static final String CREATE_PAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + PAGE_TABLE + " ( "+PAGE_FIELD_MAGAZINEID+" INTEGER NOT NULL, "+PAGE_FIELD_ISSUEID+" INTEGER NOT NULL, "+PAGE_FIELD_TYPE+" INTEGER NOT NULL, "+PAGE_FIELD_ID+" INTEGER NOT NULL, "+PAGE_FIELD_URL+" TEXT, "+PAGE_FIELD_THUMBURL+" TEXT, "+PAGE_FIELD_PDFURL+" TEXT, "+PAGE_FIELD_SEQPAGE+" INTEGER, "+PAGE_FIELD_SEQUENCE+" INTEGER, "+PAGE_FIELD_NAME+" TEXT, "+PAGE_FIELD_WIDTH+" REAL, "+PAGE_FIELD_HEIGHT+" REAL, "+PAGE_FIELD_LINKURL+" TEXT, "+PAGE_FIELD_CONTENT_TYPE+" TEXT, "+PAGE_FIELD_ADVERTISERNAME+" TEXT, "+PAGE_FIELD_STATUS+" TEXT, "+PAGE_FIELD_HARDPAGE_FLAG+" INTEGER, "+PAGE_FIELD_ROTATION+" INTEGER, "+PAGE_FIELD_LARGEIMAGEURL+" TEXT, "+PAGE_FIELD_CORNERMESSAGE_FLAG+" INTEGER, "+PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG+" INTEGER, "+PAGE_FIELD_SIZETYPE+" TEXT, "+PAGE_FIELD_HPOS+" TEXT, "+PAGE_FIELD_VPOS+" TEXT )";
	/**
	 * The index on (mid, iid, id) serves lookups of a page by id within a magazine and issue. It
	 * also serves queries that filter on mid alone, or on mid and iid.
	 */
	private static final String CREATE_PAGEID_INDEX = "CREATE INDEX IF NOT EXISTS pageidIndex ON " + PAGE_TABLE + " ( "+ 	PAGE_FIELD_MAGAZINEID+" , "+
																															PAGE_FIELD_ISSUEID+" , "+
																															PAGE_FIELD_ID+" )";
	/**
	 * This index shares its first two columns with pageidIndex but ends with sequential_page. A
	 * query on (mid, iid, sequential_page) can therefore seek directly instead of scanning the
	 * issue's rows.
	 */
	private static final String CREATE_SEQPAGE_INDEX = "CREATE INDEX IF NOT EXISTS sequentialPageIndex ON " + PAGE_TABLE + " ( "+ PAGE_FIELD_MAGAZINEID+" , "+
																															PAGE_FIELD_ISSUEID+" , "+
																															PAGE_FIELD_SEQPAGE+" ) ";
	/**
	 * article_id, advertiser_id and rollover_id default to -1, and the popup, autostart,
	 * closeOnFlip and keeporiginalsize flags default to 0. The coordinates x1 to y2, alpha, color,
	 * type and link_id are NOT NULL, so an insert that omits any of them fails. The key is (iid,
	 * pageid, link_id).
	 */
	private static final String CREATE_LINKS_TABLE = "CREATE TABLE IF NOT EXISTS " + LINK_TABLE_NAME + " ( "+LINK_FIELD_ISSUEID+" INTEGER, "+
																											LINK_FIELD_PAGEID+" INTEGER, "+
																											LINK_FIELD_REPORTURL+" TEXT, "+
																											LINK_FIELD_URL+" TEXT, "+
																											LINK_FIELD_ARTICLEID+" INTEGER DEFAULT -1, "+
																											LINK_FIELD_LINKID+" INTEGER NOT NULL, "+
																											LINK_FIELD_ADVERTISERNAME+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_ADVERTISERID+" INTEGER DEFAULT -1, "+
																											LINK_FIELD_POPUPSIZE+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_POPUPFLAG+" INTEGER DEFAULT 0, "+
																											LINK_FIELD_VIDEOMP4URL+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_PREVIEWURL+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_NAME+" TEXT, "+
																											LINK_FIELD_AUTOSTARTFLAG+" INTEGER DEFAULT 0, "+  																									
																											LINK_FIELD_CLOSEONFLIPFLAG+" INTEGER DEFAULT 0, "+  																									
																											LINK_FIELD_FLASHVARS+" TEXT, "+
																											LINK_FIELD_CALLBACKTOPMESSAGE+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_CALLBACKEXTRAFIELD1+" TEXT DEFAULT NULL, "+ 
																											LINK_FIELD_CALLBACKEXTRAFIELD2+" TEXT DEFAULT NULL, "+ 
																											LINK_FIELD_TARGET+" TEXT, "+
																											LINK_FIELD_X1+" REAL NOT NULL, "+
																											LINK_FIELD_Y1+" REAL NOT NULL, "+
																											LINK_FIELD_X2+" REAL NOT NULL, "+
																											LINK_FIELD_Y2+" REAL NOT NULL, "+
																											LINK_FIELD_ICONURL+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_ALPHA+" REAL NOT NULL, "+
																											LINK_FIELD_COLOR+" INTEGER NOT NULL, "+																									
																											LINK_FIELD_LINKTYPE+" INTEGER NOT NULL, "+
																											LINK_FIELD_ROLLOVERID+" INTEGER DEFAULT -1, "+
																											LINK_FIELD_LINKDESCRIPTION+" TEXT, "+
																											LINK_FIELD_ADVOMNITURESTRING+" TEXT DEFAULT NULL, "+
																											LINK_FIELD_KEEPORIGINALSIZE+" INTEGER DEFAULT 0, "+ 
																											LINK_FIELD_NONADNAME+" TEXT DEFAULT NULL, "+
																											" PRIMARY KEY ( "+LINK_FIELD_ISSUEID+" , "+LINK_FIELD_PAGEID+" , "+LINK_FIELD_LINKID+" )  ) ";
																																				
	/**
	 * The statement ends with ", PRIMARY KEY (...)" after the last column, giving one
	 * html_resourse per (hiid, hpid, hlink_id).
	 */
	private static final String CREATE_HTML_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + HTML_LINK_TABLE_NAME + " ( "+HTML_LINK_FIELD_ISSUEID+" INTEGER, "+
																											HTML_LINK_FIELD_PAGEID+" INTEGER, "+
																											HTML_LINK_FIELD_LINKID+" INTEGER, "+
																											HTML_LINK_FIELD_HTMLRESOURSE+" TEXT, "+																											
																											" PRIMARY KEY ( "+HTML_LINK_FIELD_ISSUEID+" , "+HTML_LINK_FIELD_PAGEID+" , "+HTML_LINK_FIELD_LINKID+" )  ) ";																											
  																																		
    /**
     * Only featured is NOT NULL here. The key has four columns, ending in rrollover_id, so
     * removing that column from the key would let a new rollover overwrite-conflict with another
     * rollover on the same link.
     */
    private static final String CREATE_ROLLOVER_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + ROLLOVER_LINK_TABLE_NAME + " ( "+ROLLOVER_LINK_FIELD_ISSUEID+" INTEGER, "+
																											ROLLOVER_LINK_FIELD_PAGEID+" INTEGER, "+
																											ROLLOVER_LINK_FIELD_LINKID+" INTEGER, "+
																											ROLLOVER_LINK_FIELD_ROLLOVERID+" INTEGER, "+
																											ROLLOVER_LINK_FIELD_OUTLINECOLOR+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_STICKY+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_BOXFILLCOLOR+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_TITLECOLOR+" INTEGER DEFAULT 0, "+																											
																											ROLLOVER_LINK_FIELD_DESCRIPTIONCOLOR+" INTEGER DEFAULT 0, "+																											
																											ROLLOVER_LINK_FIELD_PRICECOLOR+" INTEGER DEFAULT 0, "+																											
																											ROLLOVER_LINK_FIELD_LINKSCOLOR+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_SHADOW+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_PRICE+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_IMAGEURL+" TEXT DEFAULT NULL, "+																											
																											ROLLOVER_LINK_FIELD_LARGEIMAGEURL+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_TITLE+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_DESCRIPTION+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_DESCRIPTION_LONG+" TEXT DEFAULT NULL, "+																									
																											ROLLOVER_LINK_FIELD_FEATURED+" INTEGER NOT NULL, "+
																											ROLLOVER_LINK_FIELD_PURCHASEURL+" TEXT, "+
																											ROLLOVER_LINK_FIELD_JPGWIDTH+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_JPGHEIGHT+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_SKUCATEGORYNAME+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_BRANDNAME+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_SKUCATEGORYID+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_BRANDID+" INTEGER DEFAULT 0, "+
																											ROLLOVER_LINK_FIELD_FOOTER+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_WISHLIST+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_FOOTERURL+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_HASSKU+" TEXT DEFAULT NULL, "+
																											ROLLOVER_LINK_FIELD_ISADDEDTOWISHLIST+" TEXT DEFAULT NULL, "+
																											" PRIMARY KEY ( "+ROLLOVER_LINK_FIELD_ISSUEID+" , "+ROLLOVER_LINK_FIELD_PAGEID+" , "+ROLLOVER_LINK_FIELD_LINKID+" , "+ROLLOVER_LINK_FIELD_ROLLOVERID+" )  ) ";																											
	
	
	/**
	 * The key is (slideshow_iid, slideshow_pid, slideshow_lid). Because slideshow_lid defaults to
	 * -1, rows inserted without a link id on the same issue and page share the value -1 and
	 * conflict with each other.
	 */
	private static final String CREATE_SLIDESHOW_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + SLIDESHOW_LINK_TABLE_NAME + " ( "+SLIDESHOWLINK_AUTOSLIDE+" TEXT DEFAULT NULL, "+
																												SLIDESHOWLINK_DELAY+" INTEGER DEFAULT -1, "+
																												SLIDESHOWLINK_LASTPAGEOPTION+" TEXT DEFAULT NULL, "+
																												SLIDESHOWLINK_LEFTICON+" TEXT DEFAULT NULL, "+
																												SLIDESHOWLINK_RIGHTICON+" TEXT DEFAULT NULL, "+
																												SLIDESHOWLINK_FULLSCREENICON+" TEXT DEFAULT NULL, "+
																												SLIDESHOWLINK_JPEGWIDTH+" INTEGER, "+
																												SLIDESHOWLINK_JPEGHEIGHT+" INTEGER, "+
																												SLIDESHOWLINK_LINKID+" INTEGER DEFAULT -1,  "+
																												SLIDESHOWLINK_ISSUEID+" INTEGER, "+
																												SLIDESHOW_LINK_PAGEID+" INTEGER, "+																											
																												" PRIMARY KEY ( "+SLIDESHOWLINK_ISSUEID+" , "+SLIDESHOW_LINK_PAGEID+" , "+SLIDESHOWLINK_LINKID+" )  ) ";
																			
   /**
    * sku_featured is NOT NULL. sku_unit_type, sku_old_id, sku_sku_category_id and sku_brand_id
    * default to 0. The key is the pair of rollover id and SKU id.
    */
   private static final String CREATE_ROLLOVERSKU_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + ROLLOVERSKU_LINK_TABLE_NAME + " ( "+ROLLOVERSKU_LINK_FIELD_ROLLOVERID+" INTEGER, "+
																											ROLLOVERSKU_LINK_FIELD_ROLLOVERSKUID+" INTEGER, "+
																											ROLLOVERSKU_LINK_FIELD_SHADOW+" TEXT DEFAULT NULL, "+																											
																											ROLLOVERSKU_LINK_FIELD_PRICE+" TEXT DEFAULT NULL, "+																											
																											ROLLOVERSKU_LINK_FIELD_IMAGEURL+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_LARGEIMAGEURL+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_DESCRIPTION+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_DESCRIPTION_LONG+" TEXT DEFAULT NULL, "+																											
																											ROLLOVERSKU_LINK_FIELD_FEATURED+" INTEGER NOT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_SKUCATEGORYNAME+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_BRANDNAME+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_SKUCATEGORYID+" INTEGER DEFAULT 0, "+
																											ROLLOVERSKU_LINK_FIELD_BRANDID+" INTEGER DEFAULT 0, "+
																											ROLLOVERSKU_LINK_FIELD_WISHLIST+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_LOCALPATH+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_OLDID+" INTEGER DEFAULT 0, "+
																											ROLLOVERSKU_LINK_FIELD_SKU+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_NAME+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_UNITTYPE+" INTEGER DEFAULT 0, "+
																											ROLLOVERSKU_LINK_FIELD_SKUURL+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_CURRENCY+" TEXT DEFAULT NULL, "+
																											ROLLOVERSKU_LINK_FIELD_PRICEDESC+" TEXT DEFAULT NULL, "+
																											
																											" PRIMARY KEY ( "+ROLLOVERSKU_LINK_FIELD_ROLLOVERID+" , "+ROLLOVERSKU_LINK_FIELD_ROLLOVERSKUID+" )  ) ";																											
	
	
    /**
     * Every slide column accepts NULL. slide_lid and slide_sid are the INTEGER identifiers the key
     * clause refers to.
     */
    private static final String CREATE_SLIDES_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + SLIDE_LINK_TABLE_NAME + " ( "+SLIDE_LINK_SOURCE+" TEXT DEFAULT NULL, "+
																											SLIDE_LINK_TEXT+" TEXT DEFAULT NULL, "+
																											SLIDE_LINK_URL+" TEXT DEFAULT NULL, "+
																											SLIDE_LINKID+" INTEGER, "+
																											SLIDE_SLIDEID+" INTEGER, "+																											
																											" PRIMARY KEY ( "+SLIDE_LINKID+" , "+SLIDE_SLIDEID+" , "+SLIDE_SLIDEID+" )  ) ";																											
  	
	
	/**
	 * Three INTEGER columns make up the whole row and the whole key.
	 */
	private static final String CREATE_WISHLIST_TABLE_NAME = "CREATE TABLE IF NOT EXISTS " + WISHLIST_TABLE_NAME + " ( "+WISHLIST_FIELD_ISSUEID+" INTEGER, "+
																											WISHLIST_FIELD_PAGEID+" INTEGER, "+
																											WISHLIST_FIELD_ROLLOVERID+" INTEGER, "+																										
																											" PRIMARY KEY ( "+WISHLIST_FIELD_ISSUEID+" , "+WISHLIST_FIELD_PAGEID+" , "+WISHLIST_FIELD_ROLLOVERID+" )  ) ";																											
	
    private static final String CREATE_WISHLIST_CHECKBOX_TABLE_NAME = "CREATE TABLE IF NOT EXISTS " + WISHLIST_CHECKBOX_TABLE_NAME + " ( "+WISHLIST_CHECKBOX_ROLLOVER_ID+" INTEGER, "+
																											WISHLIST_CHECKBOX_PRESENCE+" TEXT DEFAUT NULL, "+
																											" PRIMARY KEY ( "+WISHLIST_CHECKBOX_ROLLOVER_ID+" )  ) ";																											
	
	
	
	/**
	 * There is one linksize count per issue and page, with the key declared after the columns.
	 */
	private static final String CREATE_LINKPRESENCE_TABLE = "CREATE TABLE IF NOT EXISTS " + LINKPRESENCE_TABLE_NAME + " ( "+LINKPRESENCE_FIELD_ISSUEID+" INTEGER, "+
																											LINKPRESENCE_FIELD_PAGEID+" INTEGER, "+
																											LINKPRESENCE_FIELD_LINKNO+" INTEGER, "+																											
																											" PRIMARY KEY ( "+LINKPRESENCE_FIELD_ISSUEID+" , "+LINKPRESENCE_FIELD_PAGEID+" )  ) ";																											
														
	
	/**
	 * parent and specpagetype are NOT NULL in addition to the four NOT NULL columns that pages
	 * also has. The closing clause keys the table on six columns.
	 */
	private static final String CREATE_SPECIALPAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + SPECIALPAGE_TABLE_NAME + " ( "+SPECIALPAGE_FIELD_MAGAZINEID+" INTEGER NOT NULL, "+
																											SPECIALPAGE_FIELD_ISSUEID+" INTEGER NOT NULL, "+
																											SPECIALPAGE_FIELD_PARENTPAGEID+" INTEGER NOT NULL, "+
																											SPECIALPAGE_FIELD_SPECPAGETYPE+" TEXT NOT NULL, "+
																											SPECIALPAGE_FIELD_ID+" INTEGER NOT NULL, "+
																											SPECIALPAGE_FIELD_URL+" TEXT, "+
																											SPECIALPAGE_FIELD_THUMBURL+" TEXT, "+
																											SPECIALPAGE_FIELD_PDFURL+" TEXT, "+
																											SPECIALPAGE_FIELD_SEQPAGE+" INTEGER, "+
																											SPECIALPAGE_FIELD_SEQUENCE+" INTEGER, "+
																											SPECIALPAGE_FIELD_NAME+" TEXT, "+
																											SPECIALPAGE_FIELD_WIDTH+" REAL, "+
																											SPECIALPAGE_FIELD_HEIGHT+" REAL, "+
																											SPECIALPAGE_FIELD_LINKURL+" TEXT, "+
																											SPECIALPAGE_FIELD_CONTENT_TYPE+" TEXT, "+
																											SPECIALPAGE_FIELD_ADVERTISERNAME+" TEXT, "+
																											SPECIALPAGE_FIELD_STATUS+" TEXT, "+
																											SPECIALPAGE_FIELD_HARDPAGE_FLAG+" INTEGER, "+
																											SPECIALPAGE_FIELD_ROTATION+" INTEGER, "+
																											SPECIALPAGE_FIELD_LARGEIMAGEURL+" TEXT, "+
																											SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG+" INTEGER, "+
																											SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG+" INTEGER, "+
																											SPECIALPAGE_FIELD_SIZETYPE+" TEXT, "+
																											SPECIALPAGE_FIELD_HPOS+" TEXT, "+
																											SPECIALPAGE_FIELD_VPOS+" TEXT, "+
																											" PRIMARY KEY ("+SPECIALPAGE_FIELD_MAGAZINEID+" , "+SPECIALPAGE_FIELD_ISSUEID+" , "+SPECIALPAGE_FIELD_PARENTPAGEID+" , "+SPECIALPAGE_FIELD_SPECPAGETYPE+" , "+SPECIALPAGE_FIELD_SEQPAGE+" , "+SPECIALPAGE_FIELD_SEQUENCE+" )  ) ";																											
  																											
	

	

	
	/**
	 * mid is the INTEGER PRIMARY KEY, so storing a header for a magazine that already has one
	 * conflicts unless the caller replaces the row.
	 */
	private static final String CREATE_ISSUEHEADER_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEHEADER_TABLE_NAME + " ( "+ISSUEHEADER_FIELD_MAGAZINEID+" INTEGER PRIMARY KEY, "+
																														ISSUEHEADER_FIELD_NAME+" TEXT, "+
																														ISSUEHEADER_FIELD_IPHONEURL+" TEXT, "+
																														ISSUEHEADER_FIELD_IPADURL+" TEXT, "+
																														ISSUEHEADER_FIELD_RTL_FLAG+" INTEGER, "+
																														ISSUEHEADER_FIELD_IPHONEAPPLEIDENT+" TEXT, "+
																														ISSUEHEADER_FIELD_IPADAPPLEIDENT+" TEXT, "+
																														ISSUEHEADER_FIELD_PRINTERID+" INTEGER, "+
																														ISSUEHEADER_FIELD_PUBLISHERID+" INTEGER, "+
																														ISSUEHEADER_FIELD_REPORTGEO_FLAG+" INTEGER, "+
																														ISSUEHEADER_FIELD_NEWSICONURL+" TEXT, "+
																														ISSUEHEADER_FIELD_NEWSPAGEURL+" TEXT, "+
																														ISSUEHEADER_FIELD_NEWSTEXT+" TEXT ) ";

	
	/**
	 * pIssueId and altIssueId are already part of a freshly created issuelist. Files that reach
	 * version 3 from version 2 get those columns from the ALTER statements in onUpgrade instead.
	 */
	private static final String CREATE_ISSUELIST_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUELIST_TABLE_NAME + " ( "+ISSUELIST_FIELD_MAGAZINEID+" INTEGER, "+
																														ISSUELIST_FIELD_NAME+" TEXT, "+
																														ISSUELIST_FIELD_IMGURL+" TEXT, "+
																														ISSUELIST_FIELD_IMGURL320+" TEXT, "+
																														ISSUELIST_FIELD_URL+" TEXT, "+
																														ISSUELIST_FIELD_ISSUEID+" INTEGER, "+
																														ISSUELIST_FIELD_PORTRAITISSUEID+" INTEGER, "+
																														ISSUELIST_FIELD_LANDSCAPEISSUEID+" INTEGER, "+
																														ISSUELIST_FIELD_ORDERINDEX+" INTEGER, "+
																														ISSUELIST_FIELD_DELETED_FLAG+" INTEGER, "+
																														ISSUELIST_FIELD_ACTIVE_FLAG+" INTEGER, "+
																														ISSUELIST_FIELD_RTL_FLAG+" INTEGER, "+
																														ISSUELIST_FIELD_PUBURL+" TEXT, "+
																														ISSUELIST_FIELD_EMAIL+" TEXT, "+
																														ISSUELIST_FIELD_DESCRIPTION+" TEXT, "+
																														ISSUELIST_FIELD_ISSUECODE+" TEXT, "+
																														"PRIMARY KEY ("+ISSUELIST_FIELD_MAGAZINEID+" , "+ISSUELIST_FIELD_ORDERINDEX+" )  ) ";

	
																
	
	/**
	 * The file name is DB_NAME, "_" and the magazine_id string resource, and the default cursor
	 * factory is used. SQLiteOpenHelper does not open or create the file here. That happens on the
	 * first getWritableDatabase or getReadableDatabase call, which then runs onCreate or
	 * onUpgrade, followed by onOpen.
	 */
	public DBOpenHelper(Context context) {
		super(context, DB_NAME+"_"+context.getResources().getString(R.string.magazine_id), null, DB_VERSION);								
		
		
	}

	/**
	 * This builds the same file name as the one-argument constructor but passes the caller's
	 * cursor factory through, so cursors from this helper's queries are created by that factory.
	 */
	public DBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME+"_"+context.getResources().getString(R.string.magazine_id), factory, DB_VERSION); 


		
	}

	/**
	 * SQLiteOpenHelper calls onCreate once, when the file has no stored version, and runs it
	 * inside a transaction before recording DB_VERSION. Each CREATE INDEX follows the CREATE TABLE
	 * of the table it indexes, because an index on a table that does not exist yet fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_FAVORITE_TABLE);
						
			db.execSQL(CREATE_PARSEDISSUES_TABLE);	
			db.execSQL(CREATE_ARTICLES_TABLE);	
			// articleidx must come after the articles table above it; moving it earlier would make
			// the statement fail on a missing table.
			db.execSQL(CREATE_ARTICLES_INDEX);				
			db.execSQL(CREATE_ADVERTISERS_TABLE);	
			
			db.execSQL(CREATE_FULLISSUES_TABLE);		
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE);
			db.execSQL(CREATE_FULLISSUEPAGES_TABLE);	
			db.execSQL(CREATE_OFFLINESEARCHES_TABLE);
			db.execSQL(CREATE_OFFLINESEARCHDATA_TABLE);			
			db.execSQL(CREATE_CURRENTPAGE_TABLE);	
			db.execSQL(CREATE_SEARCHRESULTSTHUMB_TABLE);						
			db.execSQL(CREATE_CACHE_TABLE);										
			// newcacheidx likewise depends on newcache having been created by the previous
			// statement.
			db.execSQL(CREATE_CACHE_INDEX);										
			db.execSQL(CREATE_ISSUEAUTHDATA_TABLE);										
			db.execSQL(CREATE_ISSUERICHMEDIAPRESENCE_TABLE);			
			db.execSQL(CREATE_ISSUEHELP_TABLE);			
			db.execSQL(CREATE_INTERSTITIAL_TABLE);			
			db.execSQL(CREATE_PAGE_TABLE);						
			// Both page indexes follow CREATE_PAGE_TABLE, for the same reason as the earlier index
			// statements.
			db.execSQL(CREATE_PAGEID_INDEX);						
			db.execSQL(CREATE_SEQPAGE_INDEX);
			db.execSQL(CREATE_LINKS_TABLE);
			db.execSQL(CREATE_HTML_LINK_TABLE);			
			db.execSQL(CREATE_ROLLOVER_LINK_TABLE);
			db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
			db.execSQL(CREATE_ROLLOVERSKU_LINK_TABLE);
			db.execSQL(CREATE_SLIDES_LINK_TABLE);
			db.execSQL(CREATE_WISHLIST_TABLE_NAME);			
			db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);		
			db.execSQL(CREATE_LINKPRESENCE_TABLE);			
			db.execSQL(CREATE_SPECIALPAGE_TABLE);
			
			db.execSQL(CREATE_ISSUEHEADER_TABLE);			
			db.execSQL(CREATE_ISSUELIST_TABLE);
	
	}

	/**
	 * The steps are chained. Each block checks one old version, migrates it, and for the first
	 * block advances oldVersion, so the next block can continue. For example, with oldVersion 1
	 * and newVersion 3, the first block runs, sets oldVersion to 2, and then the second block
	 * runs. With oldVersion 2 and newVersion 3 only the second block runs. onOpen runs afterwards
	 * and creates any table still missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both blocks share one try. The first SQLiteException skips every later statement in
		// either block and ends in the empty catch, and onUpgrade then returns normally, so the
		// helper records newVersion anyway. For example, if issuelist does not exist when the
		// 2-to-3 step runs, the ALTER fails, neither UPDATE runs, and onOpen then creates
		// issuelist with both columns included.
		try{
			// This block applies only to files at version 1, and only when the target is 2 or
			// higher.
			if (oldVersion==1&&newVersion>=2)
			{
				// need to change cache version
				db.execSQL("DROP INDEX IF EXISTS newcacheidx");
				// Dropping and recreating newcache discards every cache row. The index is then
				// rebuilt on the empty table by the statement after the CREATE.
				db.execSQL("DROP TABLE IF EXISTS newcache");
				db.execSQL(CREATE_CACHE_TABLE);										
				db.execSQL(CREATE_CACHE_INDEX);		
				// reparse all issues
				db.delete(PARSEDISSUES_TABLE_NAME, "1", null);
				// change link table
				db.execSQL("DROP INDEX IF EXISTS linkidx");
				// The old issuelinks table and its linkidx index are removed. The links table and
				// its related tables are then created with the current definitions, all empty on a
				// file coming from version 1.
				db.execSQL("DROP TABLE IF EXISTS issuelinks");
				db.execSQL(CREATE_LINKS_TABLE);
				db.execSQL(CREATE_HTML_LINK_TABLE);
				
				db.execSQL(CREATE_ROLLOVER_LINK_TABLE);
				db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
				db.execSQL(CREATE_ROLLOVERSKU_LINK_TABLE);
				db.execSQL(CREATE_SLIDES_LINK_TABLE);
				db.execSQL(CREATE_WISHLIST_TABLE_NAME);			
				db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);		
				db.execSQL(CREATE_LINKPRESENCE_TABLE);
				// fullissues and fullissuepages are emptied with the same always-true clause, so
				// no issue is left recorded under the tables' earlier contents.
				db.delete(ISSUEFULL_TABLE_NAME, "1", null);
				db.delete(FULLISSUEPAGES_TABLE_NAME, "1" ,null);
				
				// specpages is created here as part of the version-2 schema; onOpen would also
				// create it if it were still missing.
				db.execSQL(CREATE_SPECIALPAGE_TABLE);
	
				
				
				
				
				// Advancing oldVersion lets the 2-to-3 check below match, so a version-1 file
				// going to 3 receives both steps in order.
				oldVersion=2;
			}
			// This step also runs for files that started at version 1, because the block above set
			// oldVersion to 2.
			if (oldVersion==2&&newVersion>=3)
			{
				// ADD COLUMN throws if issuelist is missing or already has the column; either
				// exception lands in the catch, and the UPDATE statements are skipped.
				db.execSQL("ALTER TABLE "+ISSUELIST_TABLE_NAME+" ADD COLUMN "+ISSUELIST_FIELD_LANDSCAPEISSUEID+" INTEGER");
				db.execSQL("ALTER TABLE "+ISSUELIST_TABLE_NAME+" ADD COLUMN "+ISSUELIST_FIELD_PORTRAITISSUEID+" INTEGER");
				// Columns added without a DEFAULT hold NULL in existing rows. These UPDATE
				// statements set both new columns to 0 in every existing row, so readers see 0
				// rather than NULL.
				db.execSQL("UPDATE "+ISSUELIST_TABLE_NAME+" SET "+ISSUELIST_FIELD_LANDSCAPEISSUEID+"=0");
				db.execSQL("UPDATE "+ISSUELIST_TABLE_NAME+" SET "+ISSUELIST_FIELD_PORTRAITISSUEID+"=0");
			}
			
		}
		catch(SQLiteException e){}
	}
	
	/**
	 * SQLiteOpenHelper calls onOpen every time a connection is opened, after any onCreate or
	 * onUpgrade. Every CREATE here uses IF NOT EXISTS, so on a complete database the statements
	 * change nothing. A table that is missing, for example one dropped by an upgrade step that
	 * failed, is recreated empty. Existing tables are never altered by these statements.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// The superclass call comes before the statements, so any setup it performs is in place
		// when the schema statements run.
		super.onOpen(db);
		// These literal statements repeat the text that CREATE_FAVORITE_TABLE and the other
		// constants up to CREATE_INTERSTITIAL_TABLE produce. A column renamed through a constant
		// must be changed here as well, or a table created here would keep the old name.
		db.execSQL("create table if not exists favorites (mid INTEGER,issueid INTEGER,pagenum INTEGER,note TEXT,pagename TEXT,url TEXT,PRIMARY KEY (mid,issueid,pagenum))");						
		db.execSQL("CREATE TABLE IF NOT EXISTS issues (id INTEGER PRIMARY KEY, value BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS articles (issueid INTEGER, sharedurl TEXT, articleid INTEGER, title TEXT, author TEXT, pagenumber INTEGER, note TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS articleidx ON articles ( issueid,articleid,pagenumber )");
		db.execSQL("CREATE TABLE IF NOT EXISTS advertisers (id INTEGER PRIMARY KEY, value BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS fullissues (issue_id INTEGER PRIMARY KEY, interstitial INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS fullissuequeue (issue_id INTEGER PRIMARY KEY, issuequeue_magid INTEGER, startpage INTEGER, numpages INTEGER, ismediaload INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS fullissuepages (issue_id INTEGER, pageidx INTEGER, pagename TEXT, PRIMARY KEY ( issue_id, pageidx ))");
		db.execSQL("CREATE TABLE IF NOT EXISTS offline (id INTEGER PRIMARY KEY, issuename TEXT, pubname TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS offline_keywords (id INTEGER, pageidx INTEGER, picurl TEXT, title TEXT, keywords TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS current_page (mid INTEGER,issueid INTEGER,pagenum INTEGER, authprefs BLOB, PRIMARY KEY (mid,issueid))");
		db.execSQL("CREATE TABLE IF NOT EXISTS search_thumbs ( picurl TEXT PRIMARY KEY, data BLOB )");
		db.execSQL("CREATE TABLE IF NOT EXISTS newcache ( resource_url TEXT, filename TEXT, persist INTEGER, filesize INTEGER, issueid INTEGER )");
		db.execSQL("CREATE INDEX IF NOT EXISTS newcacheidx ON newcache ( resource_url , issueid )");
		db.execSQL("CREATE TABLE IF NOT EXISTS auth ( magazineid_forauth INTEGER, issueid INTEGER, login TEXT, password TEXT, couponid TEXT, isfree INTEGER, PRIMARY KEY (issueid) )");
		db.execSQL("CREATE TABLE IF NOT EXISTS richmedia ( issueid INTEGER, sequentialpage INTEGER, linkid INTEGER, url TEXT, mp4url TEXT, ispopup INTEGER, name TEXT, mediatype INTEGER, PRIMARY KEY (issueid,sequentialpage,linkid) )");
		db.execSQL("CREATE TABLE IF NOT EXISTS help ( issueid INTEGER, helpimageurl TEXT, helpimage_width INTEGER, helpimage_height INTEGER,  PRIMARY KEY ( issueid , helpimageurl ))");
		db.execSQL("CREATE TABLE IF NOT EXISTS interstitials ( issueid INTEGER, parentpage INTEGER, type TEXT, PRIMARY KEY ( issueid , parentpage , type ))");						
		// From here on, the statements reuse the same constants as onCreate in the same order, so
		// both callbacks cover the same set of tables and indexes.
		db.execSQL(CREATE_PAGE_TABLE);						
		db.execSQL(CREATE_PAGEID_INDEX);						
		db.execSQL(CREATE_SEQPAGE_INDEX);
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_HTML_LINK_TABLE);
		
		db.execSQL(CREATE_ROLLOVER_LINK_TABLE);
		db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
		db.execSQL(CREATE_ROLLOVERSKU_LINK_TABLE);
		db.execSQL(CREATE_SLIDES_LINK_TABLE);
	    db.execSQL(CREATE_WISHLIST_TABLE_NAME);			
		db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);		
		db.execSQL(CREATE_LINKPRESENCE_TABLE);		
		// specpages is recreated here whenever it is missing, which also covers files where the
		// version-2 step stopped early in the catch.
		db.execSQL(CREATE_SPECIALPAGE_TABLE);
		
		// The issue header and issue list tables come last; issuelist is created here with
		// pIssueId and altIssueId when the 2-to-3 upgrade could not add them.
		db.execSQL(CREATE_ISSUEHEADER_TABLE);			
		db.execSQL(CREATE_ISSUELIST_TABLE);
		
	}	
	
	
}
