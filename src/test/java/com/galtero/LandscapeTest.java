/*
 * Opens free issue 2001 online through ReadingTest's helpers, here in a landscape configuration.
 * It then checks that the landscape adapter groups the three pages into spreads, and that a swipe
 * shows the second spread's page content.
 */
package com.galtero;

import static org.junit.Assert.*;

import android.app.Activity;

import com.galtero.ui.OnePageGallery;
import com.galtero.ui.adapter.LandscapePageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ContentServer;

/** Reading in landscape: the cover alone, then pages 2 and 3 as one spread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapeTest {

	@Test
	public void spreads() throws Exception {
		Activity reader = ReadingTest.viewOnline(ReadingTest.dialog(ReadingTest.issueList(), 2001));
		OnePageGallery g = ReadingTest.pages(reader);
		LandscapePageAdapter adapter = (LandscapePageAdapter) g.getAdapter();
		// There are two gallery items for three pages: the cover alone, then pages 2 and 3
		// together.
		assertEquals(2, adapter.getCount());
		ReadingTest.touch(g, g.getWidth() * 0.8f, g.getWidth() * 0.2f);
		assertEquals(1, g.getSelectedItemPosition());
		// Gallery position 1 maps back to issue page index 1, the first page of the spread.
		assertEquals(1, adapter.getIssueIndex(1));
		assertTrue(Host.idleUntil(() -> Host.screenshot(reader, "landscape-spread").contains("Garden furniture"), 10000));
		ContentServer.stop();
	}
}
