/*
 * Keeps each page's links in SQLite tables and rebuilds typed Link objects from them.
 * clearAllLinks empties a page's links and stores a link count of zero, and removeFailedLink
 * deletes one link and stores a fresh count. checkLinkDB compares that stored count with the links
 * rows, then builds one object per row by its type code, reading extra rows from the rollover,
 * SKU, wishlist, slideshow, slide and HTML tables as needed. Carousels registered through
 * setSlideshowLinkFromFactory wait in a static map, which checkLinkDB uses when a page has no
 * slideshow rows and discards once such rows are found.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.structure.Content;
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
import java.util.HashMap;
import java.util.List;

public class LinkDB {
	private static final boolean DEBUGOUTPUT = false; //enable/disable internal debug messages
    private static final String TAG = "LinkDB";
    /**
     * Carousel links keyed by link id. Created lazily by setSlideshowLinkFromFactory, read and
     * then set back to null by checkLinkDB, and shared by all callers because it is static.
     */
    private static HashMap<Integer, CarouselLink> carouselLinksFromFactory;

	/**
	 * Deletes every links row for the issue and page, then replaces the linksize row with a count
	 * of 0, all in one transaction. A later checkLinkDB that reads this row returns an empty list
	 * instead of null.
	 */
	public static void clearAllLinks(int issueid, int pageid) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db.beginTransaction();
		db.delete("links", "iid" + "=" + issueid + " AND " + "pageid" + "="
				+ pageid, null);
		cv.put("linksize", 0);
		cv.put("iid", issueid);
		cv.put("pageid", pageid);
		// Deleting before inserting leaves this method's row as the only linksize row for the
		// issue and page pair.
		db.delete("linksize", "iid" + "=" + issueid + " AND " + "pageid"
				+ "=" + pageid, null);
		db.insert("linksize", null, cv);
		// Only a transaction marked successful is committed by endTransaction; otherwise the
		// deletes and the insert are rolled back together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Deletes one link row, then stores the number of rows still left in linksize. For example, a
	 * page with 3 links ends with linksize 2.
	 */
	public static void removeFailedLink(int issueid, int pageId, int linkId){
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db.beginTransaction();
		db.delete("links", "iid" + "=" + issueid + " AND " 
													  + "pageid" + "=" + pageId + " AND "
													  + "link_id" + "=" + linkId, null);
		
		// The count is taken over all links rows that match the page id alone, with no issue
		// filter.
		Cursor c = db.query("links",
                new String[] { "count()" }, 
                "pageid" + "=" + pageId
                , null, null, null, null);
		
		// An aggregate count() query always yields one row, so moveToFirst succeeds even when no
		// links remain and the count is 0.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		cv.put("linksize", count);
		
		// This is an update rather than an insert, so nothing is written if the issue and page
		// have no linksize row yet.
		db.update("linksize", cv, "iid" + "=" + issueid + " AND " 
								  					  + "pageid" + "=" + pageId, null);
		
		db.setTransactionSuccessful();
			db.endTransaction();
	}

	/**
	 * Has three outcomes: null when the page has no linksize row or the links rows don't match the
	 * stored count, an empty list when the stored count is 0, and otherwise the built links. Rows
	 * that cannot be built are skipped, so the list can be shorter than the count.
	 */
	public static List<Link> checkLinkDB(int pageId) {
		Cursor qc, qcForRollover = null;
		// The rollover cursor is opened at most once per call, shared by every rollover link on
		// the page, and closed before returning.
		boolean rolloverQueryRequired = true;
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		qc = db.query("linksize", new String[] { "linksize" }, "pageid" + "="
				+ pageId, null, null, null, null);
		// The number of linksize rows is checked first; after that, count is reused to hold the
		// stored link count from the first row.
		int count = qc.getCount();
		qc.moveToFirst();
		if (count > 0) {
			count = qc.getInt(0);
			qc.close();
			if (count > 0) {
				List<Link> ret = new ArrayList<Link>(count);
				qc = db.query(
					"links",
					new String[] { "iid", "report_url", "url",
							"article_id", "link_id", 
							"advertiser_name", "advertiser_id",
							"popup_size", "popup", 
							"mp4_url", "preview", "name", 
							"autostart", "closeOnFlip", "vars", 
							"callbackTopMessage", "callbackExtraField1", 
							"callbackExtraField2", "target", 
							"x1", "y1", "x2", "y2",
							"jpeg_url", "alpha", "color",
							"type", "rollover_id", "description",
							"advertiser", "keeporiginalsize", "non_ad_name" },

					"pageid" + "=" + pageId, null, null, null, null);
				qc.moveToFirst();
				
				if (DEBUGOUTPUT && qc.getInt(0) != count) {
					Log.v("LinkDB.checkLinkDB", "Not all the links were found");
				}
				// A mismatch yields null. For example, linksize 5 with only 4 links rows sets ret
				// to null at the else branch.
				if (qc.getCount() == count) {
					link_loop: do {
						Link link = null;
						int issueId = qc.getInt(0);
						// Column indexes follow the projection order above: 0 iid, 4 link_id, 26
						// type, 27 rollover_id, 31 non_ad_name. Inserting a column shifts every
						// later index.
						int type = qc.getInt(26);
						int linkId = qc.getInt(4);
						// A type code with no case here leaves link null, so that row is skipped.
						switch (type) {
							case 1: {
								RegularLink webLink = new RegularLink(issueId, pageId);
								webLink.setTarget(qc.getString(18));
								link = webLink;
								break;
							}
	
							case 2: {
								VideoMP4Link videoLink = new VideoMP4Link(issueId, pageId);
								videoLink.setUrl(qc.getString(9));
								videoLink.setSmallIconUrl(qc.getString(23));
								videoLink.setAutoPlay(qc.getInt(12) != 0);
								videoLink.setPopup(qc.getInt(8) != 0);
								link = videoLink;
								break;
							}
	
							case 3: {
								EmailLink emailLink = new EmailLink(issueId, pageId);
								link = emailLink;
								break;
							}
	
							case 4: {
								PageLink pageLink = new PageLink(issueId, pageId);
								link = pageLink;
								break;
							}
	
							case 5: {
								AudioLink audioLink = new AudioLink(issueId, pageId);
								audioLink.setUrl(qc.getString(2));
								audioLink.setSmallIconUrl(qc.getString(23));
								link = audioLink;
								break;
							}
	
							case 6: {
								ArticleLink articleLink = new ArticleLink(issueId, pageId);
								articleLink.setArticleId(qc.getInt(3));
								Content ct = ContentsDownloader.loadContent(issueId, articleLink.getArticleId());
								// continue jumps straight to the moveToNext condition, so an
								// article whose content cannot be loaded is dropped without being
								// added.
								if (ct == null) {
									continue link_loop;
								} else {
									articleLink.setContent(ct);
								}
								link = articleLink;
								break;
							}
	
							case 7: {
								SWFLink swfLink = new SWFLink(issueId, pageId);
								swfLink.setUrl(qc.getString(2));
								swfLink.setKeepOriginalSize(qc.getInt(30) > 0 ? true : false);
								link = swfLink;
								break;
							}
							case 10: {
								BRCLink brcLink = new BRCLink(issueId, pageId);
								brcLink.setTopMessage(qc.getString(15));
								brcLink.setExtraField1(qc.getString(16));
								brcLink.setExtraField2(qc.getString(17));
								link = brcLink;
								break;
							}
							case 11: {
								CallbackLink cbkLink = new CallbackLink(issueId, pageId);
								cbkLink.setTopMessage(qc.getString(15));
								cbkLink.setExtraField1(qc.getString(16));
								cbkLink.setExtraField2(qc.getString(17));
								link = cbkLink;
								break;
							}
							
							case 12:
								RolloverLink rolLink = new RolloverLink(issueId, pageId);
								rolLink.setPageId(pageId);
								
								// All rollover_links rows for the page are fetched by rpid once.
								// Each rollover link then rescans this cursor from the top with
								// moveToFirst.
								if(rolloverQueryRequired){
									qcForRollover = db.query(
											"rollover_links",
											new String[] { 	"riid", 			//0
															"rlink_id", 		//1
															"rrollover_id", 	//2
															"outline_color", 	//3
															"sticky", 			//4
															"boxfillColor", 	//5
															"titleColor", 		//6
															"descriptionColor",//7
															"priceColor",		//8
															"linksColor",		//9
															"shadow",			//10
															"price",			//11
															"imageURL",		//12
															"title",			//13
															"description", //14
															"description_long",	//15
															"featured",			//16
															"purchase_url",		//17
															"jpg_width",		//18
															"jpg_height",		//19
															"sku_category_name",//20
															"brand_name",		//21
															"sku_category_id",	//22
															"brand_id",			//23
															"footer",			//24
															"wishlist",			//25
															"footerurl", 		//26
															"has_sku", 			//27
															"is_added_to_wishlist" }, //28
	
											"rpid" + "=" + pageId, null, null, null, null);
									rolloverQueryRequired = false; // We must know that this query is triggered and not requiered in future
								}
								// If the page has no rollover rows, link stays null and the row is
								// skipped. If rows exist but none match, rolLink is still returned
								// with only the common fields.
								if (qcForRollover.moveToFirst()) {
									do {
										// Matches the links row's rollover_id (column 27) against
										// rrollover_id (column 2).
										if (qc.getInt(27) == qcForRollover.getInt(2)) {
											rolLink.setOutlineColor(qcForRollover.getInt(3));
											// Flags are stored as text, so only the exact string
											// "true" gives true.
											rolLink.setSticky(qcForRollover.getString(4).equals("true"));
											rolLink.setBoxfillColor(qcForRollover.getInt(5));
											rolLink.setTitleColor(qcForRollover.getInt(6));
											rolLink.setDescriptionColor(qcForRollover.getInt(7));
											rolLink.setPriceColor(qcForRollover.getInt(8));
											rolLink.setLinksColor(qcForRollover.getInt(9));
											rolLink.setShadowed(qcForRollover.getString(10).equals("true"));
											rolLink.setPrice(qcForRollover.getString(11));
											rolLink.setImageUrl(qcForRollover.getString(12));
											Log.v(TAG, "imageUrl from db = " + qcForRollover.getString(12) + "************************************");
											rolLink.setTitle(qcForRollover.getString(13));
											rolLink.setRolloverDescription(qcForRollover.getString(14));
											rolLink.setDescriptionLong(qcForRollover.getString(15));
											rolLink.setFeatured(qcForRollover.getInt(16));
											rolLink.setPurchaseUrl(qcForRollover.getString(17));
											rolLink.setJpgWidth(qcForRollover.getFloat(18));
											rolLink.setJpgHeight(qcForRollover.getFloat(19));
											rolLink.setSkuCategoryName(qcForRollover.getString(20));
											rolLink.setBrandName(qcForRollover.getString(21));
											rolLink.setSkuCategoryId(qcForRollover.getInt(22));
											rolLink.setBrandId(qcForRollover.getInt(23));
											rolLink.setFooter(qcForRollover.getString(24));
											rolLink.setWishlist(qcForRollover.getString(25));
											rolLink.setFooterUrl(qcForRollover.getString(26));
											String hasSku = qcForRollover.getString(27);
											boolean hasSkuBoolean = (hasSku != null && hasSku.equals("true")) ? true : false;
											rolLink.setInnerSkuPresent(hasSkuBoolean);
											rolLink.setAddedToWishlist(qcForRollover.getString(28) != null && qcForRollover.getString(28).equals("true") ? true : false);
											
											int rolloverId = qcForRollover.getInt(2);
											
											Cursor qcForWishlistCheckBox = db.query("wishlist_checkbox", 
													new String[]{ "w_checkbox_presence" },
													"w_checkbox_rid" + "=" + rolloverId,
													null, null, null, null);
											
											// A wishlist_checkbox row, when one exists for this
											// rollover id, overrides the is_added_to_wishlist
											// value set just above.
											if(qcForWishlistCheckBox.moveToFirst()){
												Log.v(TAG, " getting checkBox attribute");
												String chkBoxWishList = qcForWishlistCheckBox.getString(0);
												boolean isAddedtoWishlist = (chkBoxWishList != null && chkBoxWishList.equals("true")) ? true : false;
												rolLink.setAddedToWishlist(isAddedtoWishlist);
											}

											Log.v(TAG, "innerSkuPresent = " + hasSkuBoolean);

											if (hasSkuBoolean) {
												Cursor qcForSku = db.query("sku_rollover_links", new String[] {
												"sku_rrollover_cku_id", // 0
														"sku_shadow", // 1
														"sku_price", // 2
														"sku_imageURL", // 3
														"sku_description", // 4
														"sku_description_long", // 5
														"sku_featured", // 6
														"sku_sku_category_name", // 7
														"sku_brand_name", // 8
														"sku_sku_category_id", // 9
														"sku_brand_id", // 10
														"sku_wishlist", // 11
														"sku_local_path", // 12 
														"sku_old_id", // 13
														"sku_sku", // 14
														"sku_name", // 15
														"sku_unit_type", // 16
														"sku_url", // 17
														"sku_currency", //18
														"sku_price_desc", //19
												}, "sku_rrollover_id" + "=" + rolloverId, null, null, null, null);
												qcForSku.moveToFirst();
													
												do {
													// Each SKU row becomes an element tagged with the
													// issue, page and rollover id. Its id comes from
													// column 0, which is set after the other fields.
													RolloverLink.SKUElement skuEl= new RolloverLink.SKUElement(issueId, pageId, rolloverId);
													String shadow = qcForSku.getString(1);
													boolean shadowBoolean = shadow != null && shadow.equals("true") ? true : false;
													skuEl.setShadowed(shadowBoolean);
													
													skuEl.setPrice(qcForSku.getString(2));
													skuEl.setImageUrl(qcForSku.getString(3));
													skuEl.setRolloverDescription(qcForSku.getString(4));
													skuEl.setDescriptionLong(qcForSku.getString(5));
													skuEl.setFeatured(qcForSku.getInt(6));
													skuEl.setSkuCategoryName(qcForSku.getString(7));
													skuEl.setBrandName(qcForSku.getString(8));
													skuEl.setSkuCategoryId(qcForSku.getInt(9));
													skuEl.setBrandId(qcForSku.getInt(10));
													skuEl.setWishlist(qcForSku.getString(11));
													
													skuEl.setLocalPath(qcForSku.getString(12));
													skuEl.setOldId(qcForSku.getInt(13));
													skuEl.setSku(qcForSku.getString(14));
													skuEl.setName(qcForSku.getString(15));
													skuEl.setUnitType(qcForSku.getInt(16));
													skuEl.setSkuUrl(qcForSku.getString(17));
													
													skuEl.setCurrency(qcForSku.getString(18));
													skuEl.setPriceDesc(qcForSku.getString(19));
													
													skuEl.setSkuId(qcForSku.getInt(0));
													
													rolLink.addSkuElement(skuEl);
												} while(qcForSku.moveToNext());
											} // if inner Sku present
											// This break exits the scan over rollover rows, not
											// the switch, so the first matching row wins.
											break;// case where matched rollover condition >>>> Break loop
										}
									} while (qcForRollover.moveToNext());
									link = rolLink;
								}
								break;
							case 17:{
								CarouselLink carousel = new CarouselLink(issueId, pageId);

								Cursor qcForCarousel = db.query("slide_show_table", 
										new String[]{ 
											"slideshow_iid", 
											"slideshow_autoslide",
											"slideshow_delay",
											"slideshow_fullscreenicon",
											"slideshow_jpegheight",
											"slideshow_jpegwidth",
											"slideshow_lpo",
											"slideshow_lefticon",
											
											"slideshow_lid",
											"slideshow_righticon", }, 
										"slideshow_pid" + "=" + pageId, null, null, null, null);
												
								// Once the database holds slideshow rows for the page, carousels
								// registered by the factory are dropped and this one is rebuilt
								// from the tables.
								if(qcForCarousel.moveToFirst()){
									
									// Clear carousel links previously set from the factory
									if (carouselLinksFromFactory != null) {
										carouselLinksFromFactory.clear();
										carouselLinksFromFactory = null;
									}
									Cursor qcForSlides;
									// Every slideshow row for the page writes the same setters, so
									// the last row's settings win.
									do{
										carousel.setAutoSlide(qcForCarousel.getString(1).equals("true") ? true:false);
										carousel.setDelay(qcForCarousel.getInt(2));
										carousel.setFullScreenIcon(qcForCarousel.getString(3));
										carousel.setJpgHeight(qcForCarousel.getInt(4));
										carousel.setJpgWidth(qcForCarousel.getInt(5));
										carousel.setLastPageOption(qcForCarousel.getString(6));
										carousel.setLeftIcon(qcForCarousel.getString(7));
									
										carousel.setRightIcon(qcForCarousel.getString(9));
									}while(qcForCarousel.moveToNext());
										
										// Slides are filtered by this link's id, while the
										// carousel settings above come from the page-wide
										// slideshow rows.
										qcForSlides= db.query("slide_table", 
													new String[]{ 
															"slide_source", 
														"slide_text", 
														"slide_url", 
														"slide_lid",
														"slide_sid" }, 
													"slide_lid" + "=" + linkId, null, null, null, null);
										
										if(qcForSlides.moveToFirst()){
											do{
												CarouselLink.Slide slide = new CarouselLink.Slide();
												slide.setSlideImage(qcForSlides.getString(0));
												slide.setSlideText(qcForSlides.getString(1));
												slide.setSlideUrl(qcForSlides.getString(2));
												slide.setSlideId(qcForSlides.getInt(4));
												carousel.addSlide(slide);
											}while(qcForSlides.moveToNext());
										}

									qcForSlides.close();
									qcForCarousel.close();
									link = carousel;
									break;
								} else {
									// With no slideshow rows, the carousel registered under this
									// link id is used. If none was registered, link stays null and
									// the row is skipped.
									if (carouselLinksFromFactory != null) {
										link = carouselLinksFromFactory.get(qc.getInt(4));
									}
									break;
								}

							}
							case 19:{ // HTML
								Cursor qcForHtml = db.query(
										"html_link",
										new String[] { "hiid", "html_resourse" },

										"hlink_id" + "=" + qc.getInt(4), null, null, null, null);
								// When there is no html_link row, the getString below throws, and
								// the catch sets link to null. Its break leaves the switch, so
								// that row is skipped.
								qcForHtml.moveToFirst();
								HTMLLink htmlLink = new HTMLLink(issueId, pageId);
								try{
	                            htmlLink.setResourseUrl(qcForHtml.getString(1));
								}
			                    catch(CursorIndexOutOfBoundsException cioobe){
			                    	Log.e(TAG, "Link was not loaded into database, so asigne it to null");
			                    	cioobe.printStackTrace();
			                    	link=null;
			                    	break;
			                    }
								link = htmlLink;
								qcForHtml.close();
								break;
							}
						}
						// Fields common to every type are copied from the links row: position from
						// columns 19 to 22, alpha, color, advertiser and the name from
						// non_ad_name.
						if (link != null) {
							link.setAdvertiserId(qc.getInt(6));
							link.setRolloverId(qc.getInt(27));
							link.setId(qc.getInt(4));
							link.setName(qc.getString(31));
							link.setX1(qc.getFloat(19));
							link.setY1(qc.getFloat(20));
							link.setX2(qc.getFloat(21));
							link.setY2(qc.getFloat(22));
							link.setDescription(qc.getString(28));
							link.setAlpha(qc.getInt(24));
							link.setColor(qc.getInt(25));
							link.setAdvertiserOmnitureString(qc.getString(29));
							// The popup flag is re-read from column 8 when getType reports 2 or
							// 17.
							if (link.getType() == 2 || link.getType() == 17)
								link.setPopup(qc.getInt(8) != 0);
							if (link != null) {
								// Types 5, 2 and 7 keep the URL set in their own case. All others
								// take report_url with its spaces removed, or fall back to url
								// when report_url is null.
								switch (link.getType()) {
									case 5:
									case 2:
									case 7:
										break;
									default:
										String getOriginalUrl = qc.getString(1);
										if (getOriginalUrl != null) {
											// strip all spaces from the report url
											StringBuilder sb = new StringBuilder(getOriginalUrl);
											for (int i = 0; i < sb.length(); i++) {
												if (sb.charAt(i) == ' ') {
													sb.delete(i, i + 1);
													// Stepping back rechecks the same index after the
													// deletion shifts the text left. So "a  b" becomes
													// "ab", with both adjacent spaces removed.
													i--;
												}
											}
	
											getOriginalUrl = sb.toString();
											link.setUrl(getOriginalUrl);
										} else {
											link.setUrl(qc.getString(2));
										}
										break;
								}
							}
							ret.add(link);
						}
					} while (qc.moveToNext());
				} else {
					ret = null;
				}
				qc.close();
				// Closes the shared rollover cursor only if some rollover link on the page opened
				// it.
				if (qcForRollover!=null) qcForRollover.close();
				return ret;
			} else {
				// The stored count is 0, meaning the page was recorded as having no links.
				return new ArrayList<Link>();
			}
		}
		// The page has no linksize row at all.
		qc.close();
		return null;
	} // checkLinkDB

	/**
	 * Registers a carousel under its id, replacing any earlier one with the same id. checkLinkDB
	 * falls back to these entries only while the page has no slideshow rows.
	 */
	public static void setSlideshowLinkFromFactory(CarouselLink link) {
		if (carouselLinksFromFactory == null)
			carouselLinksFromFactory = new HashMap<Integer, CarouselLink>();
		carouselLinksFromFactory.put(link.getId(), link);
	}
}
