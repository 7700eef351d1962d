/*
 * Requests the subscription offers of one issue as XML from the shared ParallelDownloader and
 * hands the parsed offers to a listener. The constructor registers this object for memory-download
 * callbacks and keeps the group id of its request. Both callbacks ignore other groups, then clear
 * the id and unregister, so a request answers the listener once. The reply is parsed with SAX, and
 * each child element is attached to the most recent subscription or field that came before it. The
 * reply counts as valid only when a subscriptions element was seen and parsing did not throw.
 */
package com.galtero.downloader;

import android.content.Context;

import com.galtero.Config;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the publisher's subscription offers for an issue (BASE_URL/subscriptions.php?id_issue)
 * and reports them as a list of Subscription. It starts in the constructor.
 */
public class SubscriptionFormRequest implements IOnDownloadToMemoryCompleteListener {

	public static interface IOnSubscriptionsReceiveListener {
		public void subscriptionReceive(List<Subscription> subList);
		public void subscriptionReceiveFail();
	}

	private ParallelDownloader mDL;
	/**
	 * -1 while no request of this object is pending; both callbacks compare it with the group id
	 * of each finished download.
	 */
	private int groupId = -1;
	private IOnSubscriptionsReceiveListener listener;

	public SubscriptionFormRequest(Context ctx, int issueId, IOnSubscriptionsReceiveListener listener) {
		this.listener = listener;
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(this);
		groupId = mDL.downloadToMemory(Config.getBaseUrl(ctx) + "/subscriptions.php?id_issue=" + issueId, null);
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// The downloader calls every registered memory listener for every download, so results of
		// other groups are dropped here.
		if (dmi.groupId != groupId)
			return;
		// Clearing the id and unregistering before notifying means a repeated callback for the
		// same group is ignored.
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		final List<Subscription> subList = new ArrayList<Subscription>();
		// One-element array so the anonymous handler can set the flag; a plain local boolean could
		// not be assigned from inside it.
		final boolean[] isSubscriptions = new boolean[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(dmi.data), new DefaultHandler() {
				private Subscription sub;
				private Subscription.Field field;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes at) {
					if ("subscriptions".equals(qName)) {
						isSubscriptions[0] = true;
					} else if ("subscription".equals(qName)) {
						sub = new Subscription();
						sub.paymentMethod = at.getValue("payment_method");
						sub.price = at.getValue("price");
						sub.description = at.getValue("description");
						subList.add(sub);
					} else if ("item".equals(qName)) {
						Subscription.Item it = new Subscription.Item();
						it.issueName = at.getValue("issue_name");
						it.publicationName = at.getValue("publication_name");
						it.subscriptionType = at.getValue("type");
						sub.items.add(it);
					} else if ("field".equals(qName)) {
						field = new Subscription.Field();
						field.fieldName = at.getValue("name");
						field.fieldType = at.getValue("type");
						field.required = Boolean.parseBoolean(at.getValue("required"));
						field.description = at.getValue("description");
						sub.fields.add(field);
					} else if ("value".equals(qName)) {
						Subscription.Field.SelectionValue v = new Subscription.Field.SelectionValue();
						// A missing or non-numeric id attribute throws NumberFormatException, and
						// the catch below turns that into a failure report.
						v.id = Integer.parseInt(at.getValue("id"));
						v.printableName = at.getValue("name");
						field.selectionValues.add(v);
					}
				}
			});
		} catch (Exception e) {
			// Any parse or read error discards the partly filled list, even when the root element
			// had already been seen.
			isSubscriptions[0] = false;
		}
		if (isSubscriptions[0])
			listener.subscriptionReceive(subList);
		else
			listener.subscriptionReceiveFail();
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		listener.subscriptionReceiveFail();
	}
}
