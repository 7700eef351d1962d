/*
 * Holds the display and product data for a rollover link with type code 12: colors, image URLs,
 * price, title, brand and category fields, a list of related rollover links and a lazily built
 * list of SKU elements. The object is filled through its setters, and getDefaultAction wraps the
 * whole object in a RolloverAction. SKUElement is itself a RolloverLink that seeds many shared
 * fields from a parent rollover and adds per-SKU data such as sku code, currency and local path.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.util.Log;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.RolloverAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Rollover link class
 */
public class RolloverLink extends Link {
	protected String imageURL;
	protected String largeImageURL;
	protected int outLineColor;
	private int boxfillColor;
	protected boolean sticky;
	private int titleColor;
	private int descriptionColor;
	private int priceColor;
	protected int linksColor;
	protected boolean shadow;
	protected String price;
	private String footer;
	protected String footerUrl;
	protected int rolloverId;
	private String title;
	private float jpgWidth;
	private float jpgHeight;
	private String purchaseUrl;
	protected String rolloverDescription;
	protected String descriptionLong;
	protected int linkId;
	protected int featured;
	protected String skuCategoryName;
	protected String brandName;
	protected int skuCategoryId;
	protected int brandId;
	protected String wishlist;
	protected boolean addedToWishlist;
	/**
	 * Related rollover links, created empty in the constructor so setLinks can test isEmpty
	 * without a null check.
	 */
	private ArrayList <RolloverLink> links;
	/**
	 * Taken from the runtime class, so on an SKUElement instance it names the nested class rather
	 * than RolloverLink.
	 */
	private final String LOG_TAG = getClass().getName().toString();
	/**
	 * Null until the first addSkuElement call.
	 */
	private ArrayList <SKUElement>skuList; 	
	/**
	 * Set only through setInnerSkuPresent and not derived from whether SKU elements were added.
	 */
	private boolean hasSku;
	public RolloverLink(int issueId, int pageId) {
		super(issueId, pageId, 12);
		links = new ArrayList<RolloverLink>();
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		// Only the fields handled by copyBaseFields are carried over; the copy's rollover-specific
		// fields, child links and SKU list keep their constructor defaults.
		RolloverLink  ret = new RolloverLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		return new RolloverAction(parent, this);
	}	
	
	/**
	 * Fills the related-links list once. If the list already holds entries the call is ignored;
	 * otherwise every entry of the given list whose type is 12 is cast and added. For example,
	 * types [12, 1, 12] add two links, and a second call then adds nothing. The given list must
	 * not be null, and a type-12 entry that is not a RolloverLink makes the cast throw
	 * ClassCastException.
	 */
	public void setLinks ( List <Link> links ) {
		if(this.links.isEmpty()){
		    for (int i = 0; i < links.size(); i ++ )
		    	if (links.get(i).getType() == 12) {
		    		this.links.add((RolloverLink)links.get(i));
		    	}
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this link and can turn a later
	 * setLinks call into a no-op.
	 */
	public ArrayList <RolloverLink> getLinks () {
		return links;
	}

	@Override
	public int getPageId() {
		return pageId;
	}
	
	/**
	 * Writes the inherited pageId field that getPageId returns.
	 */
	public void setPageId(int id) {
		this.pageId = id;
	}
	
	@Override
	public int getRolloverId() {
		return rolloverId;
	}

	@Override
	public void setRolloverId(int rolloverId) {
		this.rolloverId = rolloverId;
	}
	
	/**
	 * Getter for outline color.
	 * @return	Outline color.
	 */
	public int getOutlineColor() {
		return outLineColor;
	}
	
	/**
	 * Sets outline color.
	 * @param c	Outline color.
	 */
	public void setOutlineColor(int c) {
		outLineColor = c;
	}
	
	/**
	 * Returns sticky flag.
	 * @return	Sticky flag.
	 */
	public boolean isSticky() {
		return sticky;
	}
	/**
	 *  Sets sticky flag.
	 *  @param s	Sticky flag.
	 */
	public void setSticky(boolean s) {
		sticky = s;
	}

	/**
	 * Getter for boxfill color 
	 * @return	Boxfill color.
	 */
	public int getBoxfillColor() {
		return boxfillColor;
	}
	
	/**
	 * Setter for boxfill color
	 * @param c	Boxfill color.
	 */
	public void setBoxfillColor(int c) {
		boxfillColor = c;
	}
	
	
	/**
	 *  Getter for title color.
	 *  @return	Title color.
	 */
	public int getTitleColor() {
		return titleColor;
	}
	

	/**
	 *  Setter for title color.
	 *  @param c	Title color.
	 */
	public void setTitleColor(int c) {
		titleColor = c;
	}
	

	/**
	 *  Getter for description color.
	 *  @return	Description color.
	 */
	public int getDescriptionColor() {
		return descriptionColor;
	}
	

	/**
	 *  Setter for description color.
	 *  @param c	Description color.
	 */
	public void setDescriptionColor(int c) {
		descriptionColor = c;
	}
	

	/**
	 *  Getter for price color.
	 *  @return	Price color.
	 */
	public int getPriceColor() {
		return priceColor;
	}
	

	/**
	 *  Setter for price color.
	 *  @param c	Price color.
	 */
	public void setPriceColor(int c) {
		priceColor = c;
	}
	
	/**
	 *  Getter for links color.
	 *  @return	Links color.
	 */
	public int getLinksColor() {
		return linksColor;
	}
	

	/**
	 *  Setter for links color.
	 *  @param c	Links color.
	 */
	public void setLinksColor(int c) {
		linksColor = c;
	}
	

	/**
	 *  Returns whether rollover has shadow.
	 *  @return shadow
	 */
	public boolean isShadowed() {
		return shadow;
	}
	
	/**
	 *  Sets whether rollover has shadow.
	 *  @param s shadow
	 */
	public void setShadowed(boolean s) {
		shadow = s;
	}
	

	/**
	 *  Returns price
	 *  @return price
	 */
	public String getPrice() {
		return price;
	}
	
	/**
	 *  Sets price.
	 *  @param p	Price.
	 */
	public void setPrice(String p) {
		price = p;
	}

	/**
	 * Getter for image url.
	 * @return	Url.
	 */
	public String getImageUrl() {
		return imageURL;
	}

	/**
	 * Setter for image url.
	 * @param u	Url
	 */
	public void setImageUrl(String u) {
		imageURL = u;
	}
	
	/**
	 * Getter for large image url.
	 * @return	Url.
	 */
	public String getLargeImageUrl() {
		return largeImageURL;
	}

	/**
	 * Setter for large image url.
	 * @param u	Url
	 */
	public void setLargeImageUrl(String u) {
		largeImageURL = u;
	}
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRolloverDescription() {
		return rolloverDescription;
	}

	public void setRolloverDescription(String rolloverDescription) {
		this.rolloverDescription = rolloverDescription;
	}
	
	public String getDescriptionLong() {
		return descriptionLong;
	}

	public void setDescriptionLong(String descriptionLong) {
		this.descriptionLong = descriptionLong;
	}

	public int getLinkId() {
		return linkId;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	public int getFeatured() {
		return featured;
	}

	public void setFeatured(int featured) {
		this.featured = featured;
	}

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public void setPurchaseUrl(String purchaseUrl) {
		this.purchaseUrl = purchaseUrl;
	}
	
	public float getJpgWidth() {
		return jpgWidth;
	}

	public void setJpgWidth(float jpgWidth) {
		this.jpgWidth = jpgWidth;
	}

	public float getJpgHeight() {
		return jpgHeight;
	}

	public void setJpgHeight(float jpgHeight) {
		this.jpgHeight = jpgHeight;
	}
	
	public String getSkuCategoryName() {
		return skuCategoryName;
	}

	public void setSkuCategoryName(String skuCategoryName) {
		this.skuCategoryName = skuCategoryName;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public int getSkuCategoryId() {
		return skuCategoryId;
	}

	public void setSkuCategoryId(int skuCategoryId) {
		this.skuCategoryId = skuCategoryId;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getWishList() {
		return wishlist;
	}

	public void setWishlist(String wishlist) {
		this.wishlist = wishlist;
	}
		
	/**
	 * Setter for footer url
	 * @param u	Url
	 */
	public void setFooterUrl(String u) {
		footerUrl= u;
	}
	
	public String getFooterUrl() {
		return footerUrl;
	}


	public void setInnerSkuPresent(boolean b ) {
		hasSku = b;
	}

	public boolean isInnerSkuPresent() {
		return hasSku;
	}


	
	public void setAddedToWishlist(boolean b) {
		addedToWishlist = b;
	}

	public boolean isAddedToWishlist() {
		return addedToWishlist;
	}
	
	/**
	 * Creates the list on first use; elements keep insertion order and duplicates are allowed.
	 */
	public void addSkuElement ( SKUElement sku ) {
		if (skuList == null) {
			Log.v(LOG_TAG, "creating new sku list");
			skuList = new ArrayList <RolloverLink.SKUElement>();
		}
		skuList.add(sku);
	}
	
	/**
	 * Needs at least one earlier addSkuElement call, since the list is null until then, and index
	 * must lie between 0 and size minus one.
	 */
	public SKUElement getSkuElement ( int index ) {
		
		return skuList.get(index);
	}

	/**
	 * Throws NullPointerException if no element was ever added.
	 */
	public int getSkuListSize () {
		return skuList.size();
	}

	/**
	 * Returns null when no element was added; otherwise returns the live list.
	 */
	public ArrayList <SKUElement> getSkuAsList () {
		return skuList;
	}
	
	/**
	 * A single SKU of a rollover. Being a RolloverLink, it inherits type code 12 and the whole
	 * field set, and adds SKU identity, pricing and file data.
	 */
	public static class SKUElement extends RolloverLink {
		private static final String LOG_TAG = "RolloverLink.SKUElement";
		private String localPath;
		private int old_id;
		private String sku;
		private String name;
		private int unit_type;
		private String skuUrl;
		private String currency;
		private String price_desc;
		/**
		 * Starts at -1 until setSkuId is called, unlike the other numeric fields, which default to
		 * 0.
		 */
		private int sku_id =-1;
		public SKUElement(int issueId, int pageId, int rolloverId) {
			super(issueId, pageId);
			
			// Set after super because the RolloverLink constructor does not take a rollover id.
			this.rolloverId = rolloverId;
		}
		
		/**
		 * Chains to the three-argument constructor, then copies a subset of the parent's values.
		 * Title, footer, purchase URL, large image, JPG size, the box fill, title, description and
		 * price colors, and the wishlist flag are not among them and stay at their defaults.
		 */
		public SKUElement(RolloverLink r) {
			this(r.getIssueId(), r.getPageId(), r.getRolloverId());
			this.rolloverId= r.getRolloverId();
			this.outLineColor=r.getOutlineColor();
			this.sticky=r.isSticky();
			this.linksColor=r.getLinksColor();
			this.shadow=r.isShadowed();
			this.price=r.getPrice();
			this.imageURL=r.getImageUrl();
			this.rolloverDescription=r.getRolloverDescription();
			this.descriptionLong=r.getDescriptionLong();
			this.linkId=r.getLinkId();
			this.featured=r.getFeatured();
			this.skuCategoryName=r.getSkuCategoryName();
			this.brandName=r.getBrandName();
			this.skuCategoryId=r.getSkuCategoryId();
			this.brandId=r.getBrandId();
			this.wishlist=r.getWishList();
			this.footerUrl=r.getFooterUrl();
		}
		
		public void setLocalPath ( String path) {
			localPath = path;
		}
		public String getLocalPath () {
			return localPath;
		}
		
		public void setOldId ( int id ) {
			Log.v(LOG_TAG, "11111");
			old_id =id;
			Log.v(LOG_TAG, "22222");
		}
		
		public int getOldId () {
			return old_id;
			
		}
		
		public void setSku ( String s ) {
			sku = s;
		}
		public String getSku () {
			return sku;
		}
		
		/**
		 * Backed by this class's own name field, so getName on an SKUElement returns only what
		 * setName stored here.
		 */
		@Override
		public void setName ( String n ) {
			name=n;
		}
		
		@Override
		public String getName () {
			return name;
		}
		
		public void setUnitType (int t) {
			Log.v(LOG_TAG, "333333");
			unit_type=t;
			Log.v(LOG_TAG, "4444444");
		}
		
		public int getUnitTyme () {
			return unit_type;
		}
		
		public void setSkuUrl (String url) {
			skuUrl=url;
		}
		
		public String getSkuUrl () {
			return skuUrl;
		}
		
		public void setCurrency (String c) {
			currency=c;
		}
		public String getCurrency () {
			return currency;
		}
		
		public void setPriceDesc ( String desc ) {
			price_desc=desc;
		}
		
		public String getOriceDesc() {
			return price_desc;
		}
		
		public void setSkuId ( int id) {
			sku_id = id;
		}
		
		public int getSkuId () {
			return sku_id;
		}	

		
		
	}
}
