/*
 * Pages through issue 2001 in the reader's gallery and checks that page 1 triggers an
 * InterstitialActivity for page 3901 while the cover triggers none. After that interstitial is
 * finished, with one link in its links layer, coming back to page 1 brings no second one. Uses the
 * SearchTest helpers at, expect and finish.
 */
package com.galtero;

import static com.galtero.SearchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.structure.Page;
import com.galtero.ui.layer.PageViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** Interstitials: page 3002's interstitial comes once, with its links, before the page. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	@Test
	public void pageInterstitialShowsOnceWithItsLinks() throws Exception {
		PageActivity page = open(2001);
		AdapterView<?> gallery = page.findViewById(R.id.page_gallery);
		assertTrue(Host.idleUntil(() -> at(page, 2001, 0), 20000));
		assertNull("the cover has no interstitial", expect(InterstitialActivity.class, 3000));
		gallery.setSelection(1);
		Intent shown = expect(InterstitialActivity.class, 20000);
		assertNotNull(shown);
		assertEquals(1, shown.getIntExtra(InterstitialActivity.EXTRAS_KEY_PAGEINDEX, -1));
		assertEquals(3901, ((Page) shown.getParcelableExtra(InterstitialActivity.EXTRAS_KEY_PAGE)).getId());
		// Any further Intents arriving within 500 ms of each other must all be for page index 1.
		for (Intent more; (more = expect(InterstitialActivity.class, 500)) != null;)
			assertEquals(1, more.getIntExtra(InterstitialActivity.EXTRAS_KEY_PAGEINDEX, -1));

		Activity ad = finish(page, shown);
		assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
		assertEquals(1, ((PageViewLayout) ad.findViewById(R.id.interstitialLayout)).getLinksLayer().getChildCount());

		// The idle periods between selections let each change be handled before the next one.
		Host.idleFor(1000);
		gallery.setSelection(0);
		Host.idleFor(2000);
		gallery.setSelection(1);
		assertTrue(Host.idleUntil(() -> at(page, 2001, 1), 10000));
		assertNull("once shown, the page comes without it", expect(InterstitialActivity.class, 4000));
		ContentServer.stop();
	}
}
