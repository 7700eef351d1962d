/*
 * Checks when HelpActivity appears, using SearchTest's static helpers and its shared fields help
 * and started. Opening issue 2001 first shows help with a portrait image, and reopening it through
 * cover, login and download dialog does not. From the menu, help opens flagged EXTRA_REPORT, and
 * ticking its checkbox stores the don't-show preference. After that issue 2002 opens without help
 * and the box shows as ticked.
 */
package com.galtero;

import static com.galtero.SearchTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.db.LocalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** Help: shown when the reader first opens an issue, from the menu, and "don't show again" is kept. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpShowsOncePerIssueAndFromTheMenuUntilTurnedOff() throws Exception {
		PageActivity page = open(2001);
		assertNotNull("help came up when the reader opened", help);
		assertEquals(View.VISIBLE, help.getVisibility());
		// Height greater than width marks the portrait image.
		assertTrue("portrait image", help.getDrawable().getIntrinsicHeight() > help.getDrawable().getIntrinsicWidth());

		help = null;
		tapCover(2001);
		next(LoginActivity.class, 10000);
		View ol = next(DownloadDlgActivity.class, 20000).findViewById(R.id.dl_dlg_view_online_btn);
		assertTrue(Host.idleUntil(ol::isEnabled, 20000));
		ol.performClick();
		page = next(PageActivity.class, 20000);
		assertNull("the same issue opens again without help", expect(HelpActivity.class, 3000));

		HelpActivity fromMenu = menu(page, R.id.mi_help, HelpActivity.class);
		Intent menuIntent = started;
		assertTrue(menuIntent.getBooleanExtra(HelpActivity.EXTRA_REPORT, false));
		View image = fromMenu.findViewById(R.id.help_image);
		assertTrue(Host.idleUntil(() -> image.getVisibility() == View.VISIBLE, 10000));
		CheckBox dontShow = fromMenu.findViewById(R.id.help_show_check);
		assertFalse(dontShow.isChecked());
		dontShow.performClick();
		fromMenu.findViewById(R.id.help_close).performClick();
		assertTrue(fromMenu.isFinishing());
		assertTrue(LocalPreferences.getInstance().getHelpDontNextShow());

		// help is cleared so that only a help screen shown by this open could set it again.
		help = null;
		page = open(2002);
		assertNull("turned off: another issue opens without help", help);
		HelpActivity again = menu(page, R.id.mi_help, HelpActivity.class);
		assertTrue("the choice is shown as kept", ((CheckBox) again.findViewById(R.id.help_show_check)).isChecked());
		ContentServer.stop();
	}
}
