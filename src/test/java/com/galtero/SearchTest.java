/*
 * Opens paid issue 2002 as a preview, searches online in this issue and in all issues, then taps
 * results. It also owns the simulated device that other tests import statically. build keeps each
 * activity's controller in live, and expect destroys finishing activities while scanning the
 * queued Intents for a class. next and menu combine these two. The static list and started fields
 * carry state across calls, so start must run before tapCover, and started holds whatever the last
 * expect found.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.structure.Issue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/**
 * Online search, from the program's start: the paid issue 2002 read as a preview, search in this
 * issue and in all issues, result rows, a tap returns the page unless the preview does not reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchOnlineOpensTheFoundPageWithinThePreview() throws Exception {
		PageActivity page = open(2002);
		Intent cover = expect(InterstitialActivity.class, 20000);
		assertNotNull("the paid issue's cover interstitial comes first", cover);
		finish(page, cover);

		SearchActivity search = menu(page, R.id.mi_search, SearchActivity.class);
		Intent searchIntent = started;
		View progress = search.findViewById(R.id.searchInProgress), none = search.findViewById(R.id.searchNoResultsFound);
		ListView results = search.findViewById(R.id.search_result);

		search(search, "   ", 0, 0);
		// Input of spaces only counts as empty, so the progress view never shows.
		assertEquals("an empty field searches nothing", View.GONE, progress.getVisibility());

		// In phrase mode, "pond garden" occurs on no page in that order.
		search(search, "pond garden", 0, 2);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(0, results.getChildCount());

		search(search, "ponds", 0, 0);
		assertEquals(List.of("Summer 2012|Summer garden issue: ponds, shade and herbs",
				"Summer 2012|Ponds: a small pond with water lilies brings frogs to the garden"), rows(results));
		assertNotNull(((android.widget.ImageView) results.getChildAt(0).findViewById(R.id.search_thumb)).getDrawable());

		// Area 1 with mode 1 searches every issue for any of the words, so rows from both issues
		// appear.
		search(search, "roses benches", 1, 1);
		assertEquals(List.of("Spring 2012|Spring garden issue: roses, benches and planting tips",
				"Spring 2012|Planting calendar: sow seeds in March and plant roses in May",
				"Summer 2012|Herbs in shade: mint and parsley grow well where roses will not"), rows(results));

		results.performItemClick(results.getChildAt(2), 2, 2);
		Host.idleFor(500);
		assertFalse("page 3 lies beyond the preview", search.isFinishing());
		assertEquals("Page is unreachable", ShadowToast.getTextOfLatestToast());

		results.performItemClick(results.getChildAt(1), 1, 1);
		assertTrue(Host.idleUntil(search::isFinishing, 10000));
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals(2001, result.getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, 0));
		assertEquals(2, result.getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, 0));
		// receiveResult hands the search result to the reader, matched by the Intent saved when
		// the search screen was started.
		shadowOf(page).receiveResult(searchIntent, Activity.RESULT_OK, result);
		assertTrue("the reader switches to the found issue and page", Host.idleUntil(() -> at(page, 2001, 2), 20000));
		ContentServer.stop();
	}

	/** The reader shows this issue at this page index. */
	static boolean at(PageActivity page, int issueId, int pageIndex) {
		// Reads the issue and page from the toolbar state. Comparing through
		// Integer.valueOf(...).equals makes a missing key give false instead of throwing.
		com.galtero.ui.toolbar.ToolBarState st = ((com.galtero.ui.PageNavigator) page.findViewById(R.id.pages_buttons)).getState();
		return Integer.valueOf(issueId).equals(st.get(PageActivity.ISSUEID_KEY)) && Integer.valueOf(pageIndex).equals(st.get(PageActivity.PAGENUM_KEY));
	}

	static void search(SearchActivity search, String text, int area, int mode) {
		((EditText) search.findViewById(R.id.search_text)).setText(text);
		((Spinner) search.findViewById(R.id.select_search_in)).setSelection(area);
		((Spinner) search.findViewById(R.id.select_mode)).setSelection(mode);
		search.findViewById(R.id.search_btn).performClick();
		View progress = search.findViewById(R.id.searchInProgress);
		// The wait's outcome is ignored: if progress stays visible, this returns after 15 s
		// without failing. The extra 300 ms lets the result list lay out.
		Host.idleUntil(() -> progress.getVisibility() == View.GONE, 15000);
		Host.idleFor(300);
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row becomes "issue|body", the form the expected strings use. Only laid-out children
		// are read, so rows scrolled off screen are left out.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.search_issue)).getText() + "|"
					+ ((TextView) list.getChildAt(i).findViewById(R.id.search_body)).getText());
		return rows;
	}

	// --- the device: activities the app starts, built and destroyed as the system does (shared by the issue-11 tests) ---

	static Intent started;
	/**
	 * Holds the image view of the last help screen that finish built.
	 */
	static android.widget.ImageView help;
	static MagazineActivity list;
	/**
	 * Holds the controller of every activity built here, so finished ones can be paused, stopped
	 * and destroyed as the system would do it.
	 */
	private static final List<ActivityController<?>> live = new ArrayList<>();

	/** Runs the device until the app starts an activity of this class; returns its Intent (null if none). */
	static Intent expect(Class<?> cls, long ms) {
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
			// Iterates over a copy because finished controllers are removed from live inside the
			// loop.
			for (ActivityController<?> c : new ArrayList<>(live))
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					live.remove(c);
				}
			for (Intent i; found[0] == null && (i = Host.nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		}, ms);
		// A miss stores null in started as well, and any Intents that did not match are consumed
		// and lost.
		return started = found[0];
	}

	static <T extends Activity> T build(Class<T> cls, Intent i) {
		// setup drives the activity to resumed; start passes a null Intent for the storage screen.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		live.add(c);
		return c.get();
	}

	static <T extends Activity> T next(Class<T> cls, long ms) {
		Intent i = expect(cls, ms);
		assertNotNull(cls.getSimpleName() + " started", i);
		return build(cls, i);
	}

	static <T extends Activity> T menu(Activity parent, int item, Class<T> cls) {
		shadowOf(parent).clickMenuItem(item);
		return next(cls, 5000);
	}

	/** Builds the help or interstitial screen of a started Intent, lets it load, taps its close button, returns the result. */
	static Activity finish(Activity parent, Intent intent) {
		Activity child = build(classOf(intent), intent);
		// Two seconds let the screen load before its close button is used.
		Host.idleFor(2000);
		if (child instanceof HelpActivity)
			help = (android.widget.ImageView) child.findViewById(R.id.help_image);
		// Help screens close with help_close, and every other class with the interstitial close
		// button.
		child.findViewById(child instanceof HelpActivity ? R.id.help_close : R.id.interstitialCloseButton).performClick();
		// Whatever result code and Intent the child set on closing go back to the parent as the
		// answer to this Intent.
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent i) {
		try {
			// The component's class must be on the test class path; otherwise the checked
			// exception is rethrown as IllegalStateException.
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The program's start: storage screen, OK, the issue list with its covers. */
	static MagazineActivity start() throws Exception {
		ContentServer.start();
		Host.device();
		// The storage screen is built without an Intent, and its continue button starts the issue
		// list.
		build(StorageSelectionActivity.class, null).findViewById(R.id.storageSelectionContinue).performClick();
		// list is kept for tapCover, for open's check, and for results other tests send back to
		// it.
		return list = next(MagazineActivity.class, 20000);
	}

	/** Taps the issue's cover in the list. */
	static void tapCover(int issueId) {
		GridView g = list.findViewById(R.id.main_issues);
		View[] cover = new View[1];
		assertTrue(Host.idleUntil(() -> {
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i).getTag() instanceof Issue && ((Issue) g.getChildAt(i).getTag()).getId() == issueId)
					return (cover[0] = g.getChildAt(i)) != null;
			return false;
		}, 30000));
		g.performItemClick(cover[0], g.getPositionForView(cover[0]), 0);
	}

	/** Cover tap → login (free issue: download dialog → View online; paid issue: Preview) → reader; closes the help. */
	static PageActivity open(int issueId) throws Exception {
		// Later calls reuse the running list instead of restarting the server and device.
		if (list == null)
			start();
		tapCover(issueId);
		LoginActivity l = next(LoginActivity.class, 10000);
		if (issueId == 2002) {
			View p = l.findViewById(R.id.previewButton);
			// The preview button shows only after the login screen has loaded, so it is waited for
			// rather than clicked at once.
			assertTrue(Host.idleUntil(() -> p.getVisibility() == View.VISIBLE, 20000));
			p.performClick();
		} else {
			View ol = next(DownloadDlgActivity.class, 20000).findViewById(R.id.dl_dlg_view_online_btn);
			assertTrue(Host.idleUntil(ol::isEnabled, 20000));
			ol.performClick();
		}
		PageActivity page = next(PageActivity.class, 20000);
		// Five seconds without a help screen means the reader opened straight to the page.
		Intent help = expect(HelpActivity.class, 5000);
		if (help != null)
			finish(page, help);
		return page;
	}
}
