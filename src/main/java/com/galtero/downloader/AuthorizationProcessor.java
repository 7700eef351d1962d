/*
 * Builds an authorization query URL from the issue id and optional credentials, fetches it into
 * memory through the shared ParallelDownloader, and parses the XML reply into an
 * AuthorizationPreferences. The download callbacks compare the group id returned by start, so the
 * processor ignores the other downloads the singleton reports to every memory listener. Parsing
 * runs in the download callback, but the outcome is posted as a message, so handleMessage calls
 * the registered listeners on the constructing thread. AuthorizationPreferences can be stored as
 * bytes or sent in a Parcel, and each encoding must read its fields in the order it wrote them.
 */
package com.galtero.downloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.Config;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks the authorization server (AUTHORIZATIONBASE_URL) what access the device has to an issue:
 * anonymously, with login and password, or with a coupon (login slot, null password). The result
 * is reported through a Handler on the thread that built the processor.
 */
public class AuthorizationProcessor implements IOnDownloadToMemoryCompleteListener, Handler.Callback {

	/**
	 * Both callbacks receive the issue id the processor was built with, so one listener can tell
	 * several processors apart.
	 */
	public static interface IOnAuthPreferencesLoadListener {
		public void onAuthPreferencesLoad(int issueId, AuthorizationPreferences prefs);
		public void onAuthPreferencesLoadFails(int issueId);
	}

	/**
	 * What the server granted. Empty (no coupon, no reader, not restricted) means no restriction;
	 * a restricted one allows only the preview pages.
	 */
	public static class AuthorizationPreferences implements Parcelable {
		private String couponId;
		private String readerId;
		private boolean restricted;
		private int previewBegin;
		private int previewPages;
		private boolean paymentOption;
		private String regUrl;

		public AuthorizationPreferences() {
		}

		/**
		 * Reads fields in exactly the order asByteArray writes them; a null array, or bytes too
		 * short for that layout, ends in an IOException instead of a half-filled object.
		 */
		public AuthorizationPreferences(byte[] data) throws IOException {
			if (data == null)
				throw new IOException("no stored preferences");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			couponId = readString(in);
			readerId = readString(in);
			restricted = in.readBoolean();
			previewBegin = in.readInt();
			previewPages = in.readInt();
			paymentOption = in.readBoolean();
			regUrl = readString(in);
		}

		/**
		 * Layout: coupon, reader, restricted flag, preview begin, preview pages, payment flag,
		 * registration URL; strings go through writeString, so a null costs one false byte.
		 */
		public byte[] asByteArray() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			writeString(out, couponId);
			writeString(out, readerId);
			out.writeBoolean(restricted);
			out.writeInt(previewBegin);
			out.writeInt(previewPages);
			out.writeBoolean(paymentOption);
			writeString(out, regUrl);
			out.flush();
			return bos.toByteArray();
		}

		/**
		 * A leading boolean marks presence, so null survives the round trip; writeUTF throws
		 * UTFDataFormatException for strings longer than 65535 encoded bytes.
		 */
		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		/**
		 * A "free" reply yields exactly this state, since it sets no field; a "preview" reply is
		 * never empty because it sets restricted.
		 */
		public boolean isEmpty() {
			return couponId == null && readerId == null && !restricted;
		}

		public boolean hasCoupon() {
			return couponId != null;
		}

		public boolean hasReader() {
			return readerId != null;
		}

		/** The coupon id, or else the reader id. */
		public String getId() {
			return couponId != null ? couponId : readerId;
		}

		public int getPreviewBegin() {
			return previewBegin;
		}

		public int getPreviewPages() {
			return previewPages;
		}

		public boolean validPaimentOption() {
			return paymentOption;
		}

		public String getRegUrl() {
			return regUrl;
		}

		/**
		 * Compares every field, including the preview range and registration URL, so two grants
		 * differing only in preview pages are unequal; hashCode uses the same fields to stay
		 * consistent.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AuthorizationPreferences))
				return false;
			AuthorizationPreferences p = (AuthorizationPreferences) o;
			return Objects.equals(couponId, p.couponId) && Objects.equals(readerId, p.readerId)
					&& restricted == p.restricted && previewBegin == p.previewBegin
					&& previewPages == p.previewPages && paymentOption == p.paymentOption
					&& Objects.equals(regUrl, p.regUrl);
		}

		@Override
		public int hashCode() {
			return Objects.hash(couponId, readerId, restricted, previewBegin, previewPages, paymentOption, regUrl);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Booleans travel as ints 1 or 0; CREATOR must read the seven values in this same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(couponId);
			dest.writeString(readerId);
			dest.writeInt(restricted ? 1 : 0);
			dest.writeInt(previewBegin);
			dest.writeInt(previewPages);
			dest.writeInt(paymentOption ? 1 : 0);
			dest.writeString(regUrl);
		}

		public static final Parcelable.Creator<AuthorizationPreferences> CREATOR = new Parcelable.Creator<AuthorizationPreferences>() {
			public AuthorizationPreferences createFromParcel(Parcel in) {
				AuthorizationPreferences p = new AuthorizationPreferences();
				p.couponId = in.readString();
				p.readerId = in.readString();
				p.restricted = in.readInt() != 0;
				p.previewBegin = in.readInt();
				p.previewPages = in.readInt();
				p.paymentOption = in.readInt() != 0;
				p.regUrl = in.readString();
				return p;
			}

			public AuthorizationPreferences[] newArray(int size) {
				return new AuthorizationPreferences[size];
			}
		};
	}

	/**
	 * Message codes only; handleMessage treats any code other than MSG_LOADED as a failure.
	 */
	private static final int MSG_LOADED = 1;
	private static final int MSG_FAILED = 2;

	private int issueId;
	private String url;
	/**
	 * -1 until start; reset to -1 when the group finishes, so a repeated callback for that group
	 * no longer matches.
	 */
	private int groupId = -1;
	private ParallelDownloader mDL;
	/**
	 * Created in the constructor, so the constructing thread needs a Looper, and listener calls
	 * run there.
	 */
	private Handler mHandler;
	private ArrayList<IOnAuthPreferencesLoadListener> mListeners = new ArrayList<IOnAuthPreferencesLoadListener>();

	public AuthorizationProcessor(int issueId) {
		this(issueId, null, null);
	}

	/**
	 * With a null password the first argument is a coupon, otherwise a login.
	 */
	public AuthorizationProcessor(int issueId, String loginOrCoupon, String password) {
		// Example: issue 42, login "a b", password "x" gives "?id_issue=42&login=a%20b&password=x"
		// after the base URL; coupon "C1" with a null password gives "?id_issue=42&coupon=C1"; two
		// nulls leave only id_issue.
		this.issueId = issueId;
		mHandler = new Handler(this);
		StringBuilder sb = new StringBuilder(Config.getAuthBaseUrl()).append("?id_issue=").append(issueId);
		// A password without a login adds no parameters at all, since both branches need
		// loginOrCoupon.
		if (loginOrCoupon != null && password != null)
			sb.append("&login=").append(Uri.encode(loginOrCoupon)).append("&password=").append(Uri.encode(password));
		else if (loginOrCoupon != null)
			sb.append("&coupon=").append(Uri.encode(loginOrCoupon));
		url = sb.toString();
	}

	public void addListener(IOnAuthPreferencesLoadListener l) {
		mListeners.add(l);
	}

	public void removeListener(IOnAuthPreferencesLoadListener l) {
		mListeners.remove(l);
	}

	/**
	 * Call once after adding listeners; the listener is registered before the download is queued
	 * so a fast completion is not missed.
	 */
	public void start() {
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(this);
		groupId = mDL.downloadToMemory(url, null);
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		// The listener is detached right away because the singleton would otherwise keep this
		// processor and report every later download to it.
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		// One-element array so the anonymous SAX handler can hand its result back; if several
		// authorization elements match, the last one wins.
		final AuthorizationPreferences[] result = new AuthorizationPreferences[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes at) {
					if (!"authorization".equals(qName))
						return;
					String access = at.getValue("access");
					String id = at.getValue("id");
					AuthorizationPreferences p = new AuthorizationPreferences();
					// An access value other than the four handled here, or a reader or coupon
					// grant with a missing or empty id, leaves result unset and so reports
					// failure.
					if ("free".equals(access)) {
						result[0] = p;
					} else if ("preview".equals(access)) {
						p.restricted = true;
						// A missing preview_begin or preview_pages makes parseInt throw, which
						// aborts the parse and reaches the catch below as a failure.
						p.previewBegin = Integer.parseInt(at.getValue("preview_begin"));
						p.previewPages = Integer.parseInt(at.getValue("preview_pages"));
						p.paymentOption = Boolean.parseBoolean(at.getValue("payment"));
						p.regUrl = at.getValue("reg_url");
						result[0] = p;
					} else if ("reader".equals(access) && id != null && id.length() > 0) {
						p.readerId = id;
						result[0] = p;
					} else if ("coupon".equals(access) && id != null && id.length() > 0) {
						p.couponId = id;
						result[0] = p;
					}
				}
			});
		} catch (Exception e) {
			// Any parser or number error discards even a grant already found, so a malformed reply
			// always reports failure.
			result[0] = null;
		}
		// The message carries the parsed object in obj; handleMessage casts it back only for
		// MSG_LOADED.
		if (result[0] != null)
			mHandler.obtainMessage(MSG_LOADED, result[0]).sendToTarget();
		else
			mHandler.obtainMessage(MSG_FAILED).sendToTarget();
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId)
			return;
		// Same cleanup as a completion, so a failed download also frees the listener slot and
		// posts exactly one failure.
		groupId = -1;
		mDL.removeMemoryDownloadListener(this);
		mHandler.obtainMessage(MSG_FAILED).sendToTarget();
	}

	/**
	 * Listeners remove themselves inside the callback, so a copy is iterated.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		IOnAuthPreferencesLoadListener[] current = mListeners.toArray(new IOnAuthPreferencesLoadListener[mListeners.size()]);
		for (IOnAuthPreferencesLoadListener l : current) {
			if (msg.what == MSG_LOADED)
				l.onAuthPreferencesLoad(issueId, (AuthorizationPreferences) msg.obj);
			else
				l.onAuthPreferencesLoadFails(issueId);
		}
		// Returning true tells the Handler the message is fully handled.
		return true;
	}
}
