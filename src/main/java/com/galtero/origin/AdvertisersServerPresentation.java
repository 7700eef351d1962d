/*
 * Holds the advertiser data for one issue: an optional Container with its own advertisers, plus a
 * top-level advertiser array. asByteArray converts it to bytes with primitive ObjectOutputStream
 * writes, and fromByteArray reads them back. The writer emits the issue id, a container flag (1
 * present, 0 absent), the container title and its advertiser list, then the top-level list, and
 * the reader must consume fields in exactly that order. Each advertiser list is a count, followed
 * for each advertiser by four strings and a counted list of links.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AdvertisersServerPresentation {

	private final String LOG_TAG = this.getClass().getName().toString();
	
	private Container mContainer = null;
	private Advertiser[] mAdvertisers = null;
	/**
	 * Written first in the byte form and overwritten by fromByteArray.
	 */
	private int mIssueId;

	/*
	 * 
	 * CONSTRUCTOR(S)
	 */

	public AdvertisersServerPresentation(int issueId) {
		mIssueId = issueId;
	}

	/*
	 * 
	 * CONTAINER methods
	 */
	
	public Container getContainer() {
		return mContainer;
	}

	public void setContainer(Container c) {
		mContainer = c;
	}
	
	/*
	 * 
	 * ADVERTISER methods
	 */
	
	public int getAdvertisersSize() {
		return mAdvertisers==null?0:mAdvertisers.length;
	}

	/**
	 * The index must be below getAdvertisersSize(). When no advertisers are set, the array is null
	 * and any call throws NullPointerException.
	 */
	public Advertiser getAdvertiserAt(int i) {
		return mAdvertisers[i];
	}

	/**
	 * A null list and an empty list both store null, so the size reads 0 and serialization writes
	 * a zero count either way.
	 */
	public void setAdvertisers(ArrayList<Advertiser> advertiser) {
		if (advertiser == null || advertiser.size() == 0)
			mAdvertisers = null;
		else {
			mAdvertisers = new Advertiser[advertiser.size()];
			advertiser.toArray(mAdvertisers);
		}
	}
	
	/**
	 * Per advertiser, writes title, url, phone, email and a link count, then page number, url, ad
	 * id, type and description for each link. writeUTF throws NullPointerException on a null
	 * string, so every string written here must be set.
	 */
	private void writeAdvertisersToStream(Advertiser[] advertisers, ObjectOutputStream oos) throws IOException {
		int i, s;
		s = advertisers.length;
		oos.writeInt(s);
		Advertiser e;
		for (i = 0; i < s; i++) {
			e = advertisers[i];
			oos.writeUTF(e.mTitle);
			oos.writeUTF(e.mUrl);
			oos.writeUTF(e.mPhone);
			oos.writeUTF(e.mEmail);
			int i1, s1;
			Advertiser.Link f;
			// Null links become a zero count, which readAdvertisersFromStream turns back into
			// null.
			if (e.mLinks == null)
				oos.writeInt(0);
			else {
				s1 = e.mLinks.length;
				oos.writeInt(s1);
				for (i1 = 0; i1 < s1; i1++) {
					f = e.mLinks[i1];
					oos.writeInt(f.mInternalPageNo);
					oos.writeUTF(f.mUrl);
					oos.writeInt(f.mAdId);
					oos.writeInt(f.mType);
					oos.writeUTF(f.mDescription);
				}
			}
		}
	}

	public byte[] asByteArray() throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		// Write the Object to output stream
		oos.writeInt(mIssueId); // issue id
		
		// Container flag: 0 means none, while 1 means a title and a counted advertiser list
		// follow.
		if(mContainer == null) 
			oos.writeInt(0); // no container
		else {
			oos.writeInt(1);
			oos.writeUTF(mContainer.mTitle);
			if(mContainer.mAdvertisers == null)
				oos.writeInt(0); // no advertisers in container
			else
				writeAdvertisersToStream(mContainer.mAdvertisers, oos);
		} 
		// write top-level advertisers
		if(mAdvertisers == null) 
			oos.writeInt(0);
		else 
			writeAdvertisersToStream(mAdvertisers, oos);

		
		// Flushing the object stream first pushes its buffered block data into bos. Without it,
		// toByteArray could miss the tail of the data.
		oos.flush();
		bos.flush();

		byte data[] = bos.toByteArray();

		// Close the streams
		oos.close();
		bos.close();

		return data;
	}

	/**
	 * Reads one counted advertiser list in the layout writeAdvertisersToStream produces. A count
	 * of zero or less returns null, which matches the empty state setAdvertisers stores.
	 */
	private Advertiser[] readAdvertisersFromStream(ObjectInputStream ois) throws IOException {
		
		Advertiser[] rt = null;
		
		int i, s = ois.readInt();
		if (s > 0) {
			rt = new Advertiser[s];
			for (i = 0; i < s; i++) {
				// Advertiser is an inner class, so this instance is bound to the presentation
				// doing the reading.
				rt[i] = new Advertiser();
				rt[i].mTitle = ois.readUTF();
				rt[i].mUrl = ois.readUTF();
				rt[i].mPhone = ois.readUTF();
				rt[i].mEmail = ois.readUTF();
				int i1, s1;
				s1 = ois.readInt();
				rt[i].mLinks = null;
				if (s1>0) {
					rt[i].mLinks = new Advertiser.Link[s1];
					for (i1 = 0; i1 < s1; i1++) {
						// Link is an inner class of Advertiser, so each link is created through
						// its owning advertiser.
						rt[i].mLinks[i1] = rt[i].new Link();
						rt[i].mLinks[i1].mInternalPageNo = ois.readInt();
						rt[i].mLinks[i1].mUrl = ois.readUTF();
						rt[i].mLinks[i1].mAdId = ois.readInt();
						rt[i].mLinks[i1].mType = ois.readInt();
						rt[i].mLinks[i1].mDescription = ois.readUTF();
					}
				}
			}
		}
		
		return rt;
	}
	
	/**
	 * Replaces all state with data produced by asByteArray. A truncated array or a layout mismatch
	 * surfaces as an IOException such as EOFException. Any container flag other than 1 leaves the
	 * container null.
	 */
	public void fromByteArray(byte[] data) throws IOException {
		
		// Wrap the byte array to read it using OIS
	    ByteArrayInputStream bis = new ByteArrayInputStream(data);
	    ObjectInputStream ois = new ObjectInputStream (bis);
	 
	    mIssueId = ois.readInt(); // issue id
	    
	    // Clear containers
	    mContainer = null;
	    if(ois.readInt() == 1) {
	    	mContainer = new Container();
	    	mContainer.mTitle = ois.readUTF();
	    	// container advertisers
	    	mContainer.mAdvertisers = readAdvertisersFromStream(ois);
	    }

	    mAdvertisers = readAdvertisersFromStream(ois);
	       
	    ois.close();
	    bis.close();
	    
	}


	/*** ADVERTISER CLASS ***/

	public class Advertiser {

		/*
		 * 
		 * ADVERTISER class fields
		 */
		private String mTitle = "";
		private String mUrl = "";
		private String mPhone = "";
		private String mEmail = "";
		/**
		 * Null when the advertiser has no links, in which case getLinksSize reports 0.
		 */
		private Link[] mLinks;

		/*
		 * 
		 * ADVERTISER class methods LINK methods
		 */

		public int getLinksSize() {
			return mLinks==null?0:mLinks.length;
		}

		public Link getLinkAt(int i) {
			return mLinks[i];
		}

		public void setLinks(ArrayList<Link> link) {
			if (link == null || link.size() == 0)
				mLinks = null;
			else {
				mLinks = new Link[link.size()];
				link.toArray(mLinks);
			}
		}

		/*
		 * 
		 * ADVERTISER class methods
		 */

		public String getTitle() {
			return mTitle;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getPhone() {
			return mPhone;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public void setPhone(String phone) {
			mPhone = phone;
		}

		public String getEmail() {
			return mEmail;
		}

		public void setEmail(String email) {
			mEmail = email;
		}

		/*** LINK CLASS ***/

		public class Link {
			/*
			 * 
			 * ADVERTISER.LINK class fields
			 */

			private int mInternalPageNo = -1;
			private String mUrl = "";
			private int mAdId;
			private int mType;
			/**
			 * Starts null, unlike the other link strings, so it must be set before asByteArray
			 * writes it with writeUTF.
			 */
			private String mDescription;

			public int getInternalPageNo() {
				return mInternalPageNo;
			}

			public String getUrl() {
				return mUrl;
			}

			public int getAdId() {
				return mAdId;
			}

			public int getType() {
				return mType;
			}

			public String getDescription() {
				return mDescription;
			}

			public void setInternalPageNo(int n) {
				mInternalPageNo = n;
			}

			public void setUrl(String url) {
				mUrl = url;
			}

			public void setAdId(int adId) {
				mAdId = adId;
			}

			public void setType(int type) {
				mType = type;
			}

			public void setDescription(String d) {
				mDescription = d;
			}
		}
	}

	/**
	 * CONTAINER
	 */

	public class Container {
		private String mTitle = "";
		/**
		 * Serialized by asByteArray as a counted list after the title; a null value is written as
		 * count 0.
		 */
		private Advertiser[] mAdvertisers = null;

		public String getTitle() {
			return mTitle;
		}
		
		public int getAdvertisersSize() {
			return mAdvertisers==null?0:mAdvertisers.length;
		}

		public Advertiser getAdvertiserAt(int i) {
			return mAdvertisers[i];
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setAdvertisers(ArrayList<Advertiser> advertisers) {
			if (advertisers == null || advertisers.size() == 0)
				mAdvertisers = null;
			else {
				mAdvertisers = new Advertiser[advertisers.size()];
				advertisers.toArray(mAdvertisers);
			}
		}

	}

}
