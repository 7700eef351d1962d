/*
 * A link with type code 2 for MP4 video that holds an icon URL, an auto-play flag and a popup
 * flag. Its default action exists only in popup mode. It writes and reads its own fields to object
 * streams in one fixed order, storing absent strings as empty strings.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.VideoMP4LinkAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class VideoMP4Link extends Link {

	private boolean autoPlay;
	private String iconUrl;
	/**
	 * Volatile so that a popup value written on one thread is seen by reads on another.
	 */
	private volatile boolean isPopup;
	private final String LOG_TAG = getClass().getName().toString();
	public VideoMP4Link(int issueId, int pageId) {
		super(issueId, pageId, 2);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		VideoMP4Link ret = new VideoMP4Link(-1, -1);
		copyBaseFields(ret);
		// autoPlay and the popup flag are not copied, so the copy starts with both false.
		ret.iconUrl = this.iconUrl;
		return ret;
	}

	
	@Override
	public Action getDefaultAction(Context parent) {
		// Returns null when not in popup mode, so callers must handle a missing action.
		return isPopup() ? new VideoMP4LinkAction(parent, this) : null ;
	}

	/**
	 * sets small icon url
	 * 
	 * @param url
	 */
	public void setSmallIconUrl(String url) {
		this.iconUrl = url;
	}

	/**
	 * returns small icon url
	 * @return url of small icon
	 */
	public String getSmallIconUrl() {
		return iconUrl;
	}	

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	@Override
	public void setPopup(boolean popup) {
		this.isPopup = popup;
	}
	
	@Override
	public boolean isPopup() {
		return isPopup;
	}
	/**
	 * Reads fields in exactly the order writeToObjectOutputStream writes them, and an empty string
	 * read back becomes null, so a name saved as "" returns as null. The page id, icon URL and
	 * popup flag are not part of the stream.
	 */
	@Override
	protected void readFromObjectInputStream(ObjectInputStream ois)
			throws IOException {
		issueId = ois.readInt();
		id = ois.readInt();
		type = ois.readInt();
		name = ois.readUTF();
		if (name.length() == 0)
			name = null;
		description = ois.readUTF();
		if (description.length() == 0)
			description = null;
		url = ois.readUTF();
		if (url.length() == 0)
			url = null;
		advOmnitureString = ois.readUTF();
		if (advOmnitureString.length() == 0)
			advOmnitureString = null;
		x1 = ois.readFloat();
		y1 = ois.readFloat();
		x2 = ois.readFloat();
		y2 = ois.readFloat();
		alpha = ois.readInt();
		color = ois.readInt();
		advertiserId = ois.readInt();
		rolloverId = ois.readInt();
		autoPlay = ois.readBoolean();
	}
	
	@Override
	protected void writeToObjectOutputStream(ObjectOutputStream oos)
			throws IOException {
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
		oos.writeBoolean(autoPlay);
	}


}
