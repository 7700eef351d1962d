/*
 * Base of all page area links. Each subclass passes a fixed type code to the constructor and adds
 * its own fields; it implements copy by creating an instance with -1 ids and calling
 * copyBaseFields, which overwrites those ids. The base fields are written to and read back from
 * object streams in one fixed order, and adjustPageLinksByIssue runs over a page's loaded links to
 * settle the page link targets.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.origin.Issue;
import com.galtero.ui.action.Action;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * One clickable area of a page. Coordinates are in page-image pixels; x2 = y2 = 0 covers the
 * whole page. The type code selects the subclass.
 */
public abstract class Link {
	protected int issueId;
	protected int pageId;
	protected int id;
	/**
	 * Type codes passed by the subclasses shown: 3 e-mail, 4 page, 6 article, 7 SWF, 10 business
	 * reply card, 11 callback, 17 carousel, 19 HTML.
	 */
	protected int type;
	protected int alpha;
	protected int color;
	/**
	 * -1 means no advertiser or rollover is set; the stream layout writes and reads these values
	 * unchanged.
	 */
	protected int advertiserId = -1;
	protected int rolloverId = -1;
	protected String name;
	protected String description;
	protected String url;
	protected String advOmnitureString;
	protected float x1, y1, x2, y2;
	protected boolean popup;

	protected Link(int issueId, int pageId, int type) {
		this.issueId = issueId;
		this.pageId = pageId;
		this.type = type;
	}

	public abstract void action(Context context);

	public abstract Link copy();

	/**
	 * The action a tap on the link runs, or null when a tap does nothing.
	 */
	public abstract Action getDefaultAction(Context parent);

	/**
	 * Copies every base field, including pageId and popup, which the stream layout does not carry.
	 */
	protected void copyBaseFields(Link dst) {
		dst.issueId = issueId;
		dst.pageId = pageId;
		dst.id = id;
		dst.type = type;
		dst.alpha = alpha;
		dst.color = color;
		dst.advertiserId = advertiserId;
		dst.rolloverId = rolloverId;
		dst.name = name;
		dst.description = description;
		dst.url = url;
		dst.advOmnitureString = advOmnitureString;
		dst.x1 = x1;
		dst.y1 = y1;
		dst.x2 = x2;
		dst.y2 = y2;
		dst.popup = popup;
	}

	/**
	 * Reads the layout written by writeToObjectOutputStream; an empty string comes back as null.
	 */
	protected void readFromObjectInputStream(ObjectInputStream ois) throws IOException {
		// The stream holds no field names, so this order must match writeToObjectOutputStream
		// exactly; reading in any other order shifts every later value.
		issueId = ois.readInt();
		id = ois.readInt();
		type = ois.readInt();
		name = emptyToNull(ois.readUTF());
		description = emptyToNull(ois.readUTF());
		url = emptyToNull(ois.readUTF());
		advOmnitureString = emptyToNull(ois.readUTF());
		x1 = ois.readFloat();
		y1 = ois.readFloat();
		x2 = ois.readFloat();
		y2 = ois.readFloat();
		alpha = ois.readInt();
		color = ois.readInt();
		advertiserId = ois.readInt();
		rolloverId = ois.readInt();
	}

	protected void writeToObjectOutputStream(ObjectOutputStream oos) throws IOException {
		// Null strings are written as "" because writeUTF does not accept null, so an empty name
		// also reads back as null. writeUTF throws UTFDataFormatException when a string's encoded
		// form exceeds 65535 bytes.
		oos.writeInt(issueId);
		oos.writeInt(id);
		oos.writeInt(type);
		oos.writeUTF(name == null ? "" : name);
		oos.writeUTF(description == null ? "" : description);
		oos.writeUTF(url == null ? "" : url);
		oos.writeUTF(advOmnitureString == null ? "" : advOmnitureString);
		oos.writeFloat(x1);
		oos.writeFloat(y1);
		oos.writeFloat(x2);
		oos.writeFloat(y2);
		oos.writeInt(alpha);
		oos.writeInt(color);
		oos.writeInt(advertiserId);
		oos.writeInt(rolloverId);
	}

	private static String emptyToNull(String s) {
		// readUTF never returns null, so s is never null here.
		return s.length() == 0 ? null : s;
	}

	/**
	 * Called when the links of one page of the issue are loaded (links may be null). Resolves the
	 * target of each page link from its url, so the page number is fixed before the links are
	 * handed on.
	 */
	public static void adjustPageLinksByIssue(List<Link> links, Issue issue) {
		if (links == null)
			return;
		// The list itself is not changed; only the PageLink objects in it are updated.
		for (int i = 0; i < links.size(); i++) {
			Link l = links.get(i);
			// Type 4 is the code that PageLink's constructor passes, so the cast holds for links
			// built by PageLink.
			if (l.getType() == 4) {
				PageLink pl = (PageLink) l;
				// While the field is still negative, getPageNumber parses "pagelink:N", and
				// writing the result back stores it in the field. For example, url "pagelink:7"
				// sets the field to 7, so later reads no longer depend on the url.
				pl.setPageNumber(pl.getPageNumber());
			}
		}
	}

	public int getType() {
		return type;
	}

	public int getIssueId() {
		return issueId;
	}

	public int getPageId() {
		return pageId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAdvertiserOmnitureString() {
		return advOmnitureString;
	}

	public void setAdvertiserOmnitureString(String s) {
		this.advOmnitureString = s;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float x1) {
		this.x1 = x1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float y1) {
		this.y1 = y1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAdvertiserId() {
		return advertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}

	public int getRolloverId() {
		return rolloverId;
	}

	public void setRolloverId(int rolloverId) {
		this.rolloverId = rolloverId;
	}

	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}
}
