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
 * J16 online search (issue 11), from the program's start: the paid issue 2002 read as a preview, search in this
 * issue and in all issues, result rows, a tap returns the page unless the preview does not reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchOnlineOpensTheFoundPageWithinThePreview() throws Exception {
		ContentServer.start();
		Host.device();
		PageActivity page = open(2002, null);
		Intent cover = expect(InterstitialActivity.class, 20000);
		assertNotNull("the paid issue's cover interstitial comes first", cover);
		finish(page, cover, true);

		SearchActivity search = menu(page, R.id.mi_search, SearchActivity.class);
		Intent searchIntent = started;
		View progress = search.findViewById(R.id.searchInProgress), none = search.findViewById(R.id.searchNoResultsFound);
		ListView results = search.findViewById(R.id.search_result);

		search(search, "   ", 0, 0);
		assertEquals("an empty field searches nothing", View.GONE, progress.getVisibility());

		search(search, "pond garden", 0, 2);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(0, results.getChildCount());

		search(search, "ponds", 0, 0);
		assertEquals(List.of("Summer 2012|Summer garden issue: ponds, shade and herbs",
				"Summer 2012|Ponds: a small pond with water lilies brings frogs to the garden"), rows(results));
		assertNotNull(((android.widget.ImageView) results.getChildAt(0).findViewById(R.id.search_thumb)).getDrawable());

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
		shadowOf(page).receiveResult(searchIntent, Activity.RESULT_OK, result);
		assertTrue("the reader switches to the found issue and page", Host.idleUntil(() -> {
			com.galtero.ui.toolbar.ToolBarState st = ((com.galtero.ui.PageNavigator) page.findViewById(R.id.pages_buttons)).getState();
			Object p = st.get(PageActivity.PAGENUM_KEY), i = st.get(PageActivity.ISSUEID_KEY);
			return Integer.valueOf(2001).equals(i) && Integer.valueOf(2).equals(p);
		}, 20000));
		ContentServer.stop();
	}

	private static void search(SearchActivity search, String text, int area, int mode) {
		((EditText) search.findViewById(R.id.search_text)).setText(text);
		((Spinner) search.findViewById(R.id.select_search_in)).setSelection(area);
		((Spinner) search.findViewById(R.id.select_mode)).setSelection(mode);
		search.findViewById(R.id.search_btn).performClick();
		View progress = search.findViewById(R.id.searchInProgress);
		Host.idleUntil(() -> progress.getVisibility() == View.GONE, 15000);
		Host.idleFor(300);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.search_issue)).getText() + "|"
					+ ((TextView) list.getChildAt(i).findViewById(R.id.search_body)).getText());
		return rows;
	}

	// --- the device: activities the app starts, built and destroyed as the system does ---

	static Intent started;
	private static final List<ActivityController<?>> live = new ArrayList<>();

	/** Runs the device until the app starts an activity of this class; returns its Intent (null if none). */
	private static Intent expect(Class<?> cls, long ms) {
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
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
		return started = found[0];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Class<T> cls, long ms) {
		Intent i = expect(cls, ms);
		assertNotNull(cls.getSimpleName() + " started", i);
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		live.add(c);
		return c.get();
	}

	private static <T extends Activity> T menu(Activity parent, int item, Class<T> cls) {
		shadowOf(parent).clickMenuItem(item);
		return next(cls, 5000);
	}

	/** Builds the activity of a started Intent, lets it work, closes it with its own button and returns its result. */
	private static void finish(Activity parent, Intent intent, boolean viaClose) {
		Activity child = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		Host.idleFor(2000);
		child.findViewById(child instanceof HelpActivity ? R.id.help_close : R.id.interstitialCloseButton).performClick();
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Start → storage OK → issue list → cover tap → login (preview or given login) → download dialog → View online. */
	static PageActivity open(int issueId, String[] login) {
		StorageSelectionActivity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		s.findViewById(R.id.storageSelectionContinue).performClick();
		MagazineActivity m = next(MagazineActivity.class, 20000);
		GridView g = m.findViewById(R.id.main_issues);
		View[] cover = new View[1];
		assertTrue(Host.idleUntil(() -> {
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i).getTag() instanceof Issue && ((Issue) g.getChildAt(i).getTag()).getId() == issueId)
					return (cover[0] = g.getChildAt(i)) != null;
			return false;
		}, 30000));
		g.performItemClick(cover[0], g.getPositionForView(cover[0]), 0);
		LoginActivity l = next(LoginActivity.class, 10000);
		if (issueId == 2002) {
			View p = l.findViewById(R.id.previewButton);
			assertTrue(Host.idleUntil(() -> p.getVisibility() == View.VISIBLE, 20000));
			p.performClick();
		} else {
			View ol = next(DownloadDlgActivity.class, 20000).findViewById(R.id.dl_dlg_view_online_btn);
			assertTrue(Host.idleUntil(ol::isEnabled, 20000));
			ol.performClick();
		}
		PageActivity page = next(PageActivity.class, 20000);
		Intent help = expect(HelpActivity.class, 5000);
		if (help != null)
			finish(page, help, true);
		return page;
	}
}
