/*
 * Opens issue 2001 online through OnlineIssue and builds the reader's options menu in a RoboMenu
 * to check which items are visible. It then selects each item in turn and names the Intent it
 * starts by its component class, data string or action, checking a few extras on the way.
 */
package com.galtero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.cydador.landscapearchitectbusiness.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** The page menu (OptionMenuAction). */
public class PageMenuTest extends OnlineIssue {

	@Test
	public void pageMenuItemsOpenWhatTheySay() throws Exception {
		PageActivity page = openOnline();
		Menu menu = new RoboMenu(page);
		// Visibility is checked only after both calls: create fills the menu, prepare settles
		// which items show.
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mi_audio).isVisible() && menu.findItem(R.id.mi_video).isVisible());
		assertTrue(menu.findItem(R.id.mi_publisher_website).isVisible());
		assertTrue(!menu.findItem(R.id.global_wishlist).isVisible());
		Object[][] expected = {
				{R.id.mi_my_favorites, MyFavoritesActivity.class.getName()},
				{R.id.mi_search, SearchActivity.class.getName()},
				{R.id.mi_share, Intent.ACTION_SEND},
				{R.id.mi_publisher_website, "http://127.0.0.1:8765/web/pub.html"},
				{R.id.mi_contacts_us, Intent.ACTION_CHOOSER},
				{R.id.mi_audio, MediaListActivity.class.getName()},
				{R.id.mi_video, MediaListActivity.class.getName()},
				{R.id.mi_help, HelpActivity.class.getName()}};
		for (Object[] e : expected) {
			page.onOptionsItemSelected(menu.findItem((Integer) e[0]));
			Intent i = next();
			// Explicit Intents are named by their class. Implicit ones are named by their data
			// string when they have one, as the publisher page does, and otherwise by their
			// action, as share and contact do.
			String what = i.getComponent() != null ? i.getComponent().getClassName()
					: i.getData() != null ? i.getDataString() : i.getAction();
			assertEquals(e[1], what);
			if (e[0].equals(R.id.mi_search))
				assertArrayEquals(new String[] {"issue", "all"}, i.getStringArrayExtra(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS));
			if (e[0].equals(R.id.mi_share))
				assertEquals("Garden Pages Android App", i.getStringExtra(Intent.EXTRA_SUBJECT));
			// The contact chooser wraps a mail Intent, and the recipients are read from that inner
			// Intent.
			if (e[0].equals(R.id.mi_contacts_us))
				assertArrayEquals(new String[] {"editor@garden.example", "sales@garden.example"},
						((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
			// Only the audio item is checked for the audio-only extra; the video item opens the
			// same class.
			if (e[0].equals(R.id.mi_audio))
				assertTrue(i.getBooleanExtra("MediaListActivity_viewonlyaudio_key", false));
		}
	}
}
