/*
 * Unit tests of Issue and AuthorizationPreferences against rows written straight into the pages
 * and specpages tables of the app database. Each test rebuilds issue 77 from those rows through
 * setPages, so page indexes, add-ons, preview limits and the byte-array form are all read from the
 * same data.
 */
package com.galtero;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;
import com.galtero.origin.Issue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules reading rests on: preview limits, page index and add-ons, the stored issue and access. */
@RunWith(RobolectricTestRunner.class)
public class IssueRulesTest {

	/** Issue 77 as the issue parser stores it: left add-on 10, pages 11-14 (12 with an interstitial), right add-on 15. */
	@Before
	public void store() {
		GalteRoApplication.getInstance().createDatabase();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// Rows for issue 77 are removed first, so repeated runs do not duplicate pages.
		db.delete("pages", "iid=77", null);
		db.delete("specpages", "iid=77", null);
		for (int id = 10; id <= 15; id++) {
			ContentValues cv = new ContentValues();
			cv.put("mid", 5);
			cv.put("iid", 77);
			// Types -1 and -2 mark the left and right add-on, the rest 0; sequential_page and
			// sequence run from 0 to 5.
			cv.put("type", id == 10 ? -1 : id == 15 ? -2 : 0);
			cv.put("id", id);
			cv.put("sequential_page", id - 10);
			cv.put("sequence", id - 10);
			cv.put("name", "P" + id);
			db.insert("pages", null, cv);
		}
		ContentValues cv = new ContentValues();
		cv.put("mid", 5);
		cv.put("iid", 77);
		// The specpage's parent is page 12, which becomes index 1 once the left add-on is set
		// aside.
		cv.put("parent", 12);
		cv.put("specpagetype", "Android");
		cv.put("id", 20);
		cv.put("url", "/ad.png");
		db.insert("specpages", null, cv);
	}

	private static Issue issue() {
		Issue issue = new Issue();
		issue.setIssueId(77);
		issue.setPages();
		return issue;
	}

	@Test
	public void pageIndexAndAddons() {
		Issue issue = issue();
		// Of the six rows only pages 11 to 14 count, so the size is 4; the add-ons answer -1 and
		// -2 as indexes.
		assertEquals(4, issue.getPagesSize());
		assertEquals(10, issue.getLeftAddon().getId());
		assertEquals(15, issue.getRightAddon().getId());
		assertEquals(0, issue.getIndexByPageId(11));
		assertEquals(3, issue.getIndexByPageId(14));
		assertEquals(-1, issue.getIndexByPageId(10));
		assertEquals(-2, issue.getIndexByPageId(15));
		assertEquals("Android", issue.getPageAt(1).getInterstitials()[0].getPageType());
		assertEquals(0, issue.getPageAt(0).getInterstitials().length);
	}

	@Test
	public void previewLimits() {
		Issue first = issue();
		// Limits (0, 2) keep indexes 0 and 1, pages 11 and 12; the left add-on stays, the right
		// one goes, and page 13, outside the range, gives -1.
		first.setPageLimits(0, 2);
		assertEquals(2, first.getPagesSize());
		assertEquals(11, first.getPageAt(0).getId());
		assertNotNull(first.getLeftAddon());
		assertNull(first.getRightAddon());
		assertEquals(-1, first.getIndexByPageId(13));

		Issue last = issue();
		// Limits (2, 5) keep pages 13 and 14 although 5 is past the last index 3; the left add-on
		// is dropped and the right add-on still answers -2.
		last.setPageLimits(2, 5);
		assertEquals(2, last.getPagesSize());
		assertEquals(13, last.getPageAt(0).getId());
		assertNull(last.getLeftAddon());
		assertEquals(-2, last.getIndexByPageId(15));
	}

	@Test
	public void storedIssueRoundTrip() throws Exception {
		Issue issue = issue();
		issue.setMagazineId(5);
		issue.setIssueName("Spring");
		issue.setRightToLeft(true);
		Issue back = new Issue();
		back.fromByteArray(issue.asByteArray());
		assertEquals(77, back.getIssueId());
		assertEquals(5, back.getMagazineId());
		assertEquals("Spring", back.getIssueName());
		assertTrue(back.isRightToLeft());
		// Search types were never set, so they come back null.
		assertNull(back.getSearchTypes());
		assertEquals(4, back.getPagesSize());
		assertEquals("P12", back.getPageAt(1).getPageName());
		assertEquals(20, back.getPageAt(1).getInterstitials()[0].getId());
		assertEquals(15, back.getRightAddon().getId());
	}

	@Test
	public void authorizationPreferencesRoundTrip() throws Exception {
		AuthorizationPreferences empty = new AuthorizationPreferences();
		assertEquals(empty, new AuthorizationPreferences(empty.asByteArray()));
		// The parcel is written in the order CREATOR is expected to read it: a null string, the id
		// "42", four ints, then the registration URL.
		android.os.Parcel p = android.os.Parcel.obtain();
		p.writeString(null);
		p.writeString("42");
		for (int v : new int[] {1, 1, 2, 1})
			p.writeInt(v);
		p.writeString("http://reg/");
		p.setDataPosition(0);
		AuthorizationPreferences reader = AuthorizationPreferences.CREATOR.createFromParcel(p);
		AuthorizationPreferences back = new AuthorizationPreferences(reader.asByteArray());
		assertEquals(reader, back);
		assertNotEquals(empty, back);
		assertTrue(back.hasReader() && !back.hasCoupon() && !back.isEmpty());
		assertEquals("42", back.getId());
		// Of the four ints written, only the third is 2, and it comes back as the preview page
		// count.
		assertEquals(2, back.getPreviewPages());
		assertEquals("http://reg/", back.getRegUrl());
		// A null byte array must fail with IOException.
		try {
			new AuthorizationPreferences(null);
			fail();
		} catch (java.io.IOException expected) {
		}
	}
}
