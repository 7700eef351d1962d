/*
 * Checks that on a large screen, links open inside the reader's media deck instead of starting
 * another app. In portrait, a web link opens in the deck, which switches between half and full
 * screen, can hand the page to a browser, and empties on close. Audio, article and other links on
 * page 1 reuse the same deck. In landscape, the deck is a two-deck gallery whose right panel can
 * go full screen over the pages.
 */
package com.galtero.links;

import static com.galtero.links.PageLinksTest.open;
import static com.galtero.links.PageLinksTest.started;
import static com.galtero.links.PageLinksTest.tap;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.Host;
import com.galtero.PageActivity;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.MediaDeck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ContentServer;

/** On a large screen: links open in the reader's media deck (portrait deck, two-deck gallery in landscape). */
@RunWith(RobolectricTestRunner.class)
public class MediaDeckTest {

	/**
	 * The stub server is stopped after each test so the next one starts from a stopped server.
	 */
	@After
	public void stop() {
		ContentServer.stop();
	}

	private static boolean shown(PageActivity page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	@Config(qualifiers = "large")
	public void portraitDeckShowsWebAudioVideoAndArticle() throws Exception {
		PageActivity page = open();
		MediaDeck deck = page.getDeck();
		tap(page, 11);
		assertTrue(deck.getVisibility() == View.VISIBLE && deck.getContent().getChildCount() == 1);
		// Nothing was started outside the reader, so the web link was shown in the deck.
		assertNull(Host.nextStarted());
		page.findViewById(R.id.mdp_fullScreenButton).performClick();
		assertTrue(shown(page, R.id.mdp_fullscreen_panel) && !shown(page, R.id.mdp_halfscreen_panel));
		page.findViewById(R.id.mdpf_media_deck_down).performClick();
		assertTrue(shown(page, R.id.mdp_halfscreen_panel));
		page.findViewById(R.id.mdp_media_deck_in_browser).performClick();
		assertEquals("http://127.0.0.1:8765/web/acme.html", started(Intent.ACTION_VIEW).getDataString());
		page.findViewById(R.id.mdp_closeButton).performClick();
		// Closing hides the deck and also removes its content view.
		assertTrue(deck.getVisibility() == View.GONE && deck.getContent().getChildCount() == 0);
		PageActivity.jumpToPage(page, 1, "menu");
		// The new page's links load after the jump, so the test waits until link 21 exists before
		// tapping it.
		assertTrue(Host.idleUntil(() -> PageLinksTest.link(page, 21) != null, 20000));
		tap(page, 21);
		assertEquals("Audio", ((android.widget.TextView) page.findViewById(R.id.mdp_title)).getText().toString());
		// Tapping another link replaces the deck's content rather than adding to it: there is
		// still one child.
		assertEquals(1, deck.getContent().getChildCount());
		tap(page, 23);
		assertEquals("Garden benches", ((android.widget.TextView) page.findViewById(R.id.mdp_title)).getText().toString());
		tap(page, 22);
		assertTrue(deck.getVisibility() == View.VISIBLE && deck.getContent().getChildCount() == 1);
		page.findViewById(R.id.mdp_closeButton).performClick();
		assertEquals(View.GONE, deck.getVisibility());
		// Draining every started intent: none may carry an action, so no audio or video was handed
		// to an outside player.
		for (Intent i; (i = Host.nextStarted()) != null;)
			assertNull("no outside player", i.getAction());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void landscapeTwoDeckGallery() throws Exception {
		PageActivity page = open();
		assertTrue(page.getDeck() instanceof GalleryLandscapeDeck);
		tap(page, 11);
		assertTrue(shown(page, R.id.deck) && shown(page, R.id.mdl2_halfscreen_panel_right));
		page.findViewById(R.id.mdl2_right_fullScreenButton).performClick();
		// In landscape, going full screen hides the pages layout entirely; closing the full-screen
		// panel brings the pages back and hides the deck.
		assertTrue(shown(page, R.id.mdl2_fullscreen_panel) && !shown(page, R.id.pages_layout));
		page.findViewById(R.id.mdl2f_closeButton).performClick();
		assertTrue(!shown(page, R.id.deck) && shown(page, R.id.pages_layout));
	}
}
