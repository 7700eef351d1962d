/*
 * Reads free issue 2001 in portrait, and provides static helpers that LandscapeTest reuses.
 * issueList, dialog, viewOnline and pages lead from the storage screen to the reader. touch swipes
 * or taps the gallery, and thumbs and tapThumb drive the thumbnail screen. Each helper takes
 * Intents in order from Host.nextStarted and starts only the class it waits for, so callers must
 * follow the app's real sequence of screens. currentPage reads the stored reading position
 * straight from the database.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.holder.PageViewHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.ContentServer;

/** Reading the free issue in portrait, and its thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	static Activity issueList() throws Exception {
		ContentServer.start();
		Host.device();
		Activity a = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		a.findViewById(R.id.storageSelectionContinue).performClick();
		Activity m = Host.start(Host.nextStarted());
		AdapterView<?> g = m.findViewById(R.id.main_issues);
		// Waits for exactly two covers; any other count times out and fails.
		assertTrue(Host.idleUntil(() -> g.getChildCount() == 2, 20000));
		return m;
	}

	/** Starts the next activity of this class the app asks for (others are skipped). */
	static Activity started(Class<?> c) {
		Intent[] found = new Intent[1];
		assertTrue(c.getName(), Host.idleUntil(() -> {
			// Intents before the match are dropped. The loop stops at the first match, leaving
			// later Intents queued for the next call.
			for (Intent i; found[0] == null && (i = Host.nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		}, 15000));
		return Host.start(found[0]);
	}

	static Activity tapCover(Activity list, int issueId) {
		AdapterView<?> g = list.findViewById(R.id.main_issues);
		for (int p = 0; p < g.getChildCount(); p++)
			if (((com.galtero.structure.Issue) g.getChildAt(p).getTag()).getId() == issueId)
				g.performItemClick(g.getChildAt(p), p, p);
		return started(LoginActivity.class);
	}

	/** The download dialog a granted cover opens. */
	static Activity dialog(Activity list, int issueId) {
		Activity login = tapCover(list, issueId);
		// For a granted issue the login screen finishes by itself, and only after that is the
		// download dialog looked for.
		assertTrue(Host.idleUntil(login::isFinishing, 10000));
		return started(DownloadDlgActivity.class);
	}

	static Activity viewOnline(Activity dialog) {
		View online = dialog.findViewById(R.id.dl_dlg_view_online_btn);
		// The button is clicked only once the dialog has enabled it.
		assertTrue(Host.idleUntil(online::isEnabled, 10000));
		online.performClick();
		return started(PageActivity.class);
	}

	/** The reader after its help screen (shown on the first opening) returns. */
	static OnePageGallery pages(Activity reader) {
		// Only the first queued Intent is taken as the help screen. If the reader started none,
		// nothing is answered.
		Intent help = Host.nextStarted();
		if (help != null)
			shadowOf(reader).receiveResult(help, Activity.RESULT_OK, null);
		OnePageGallery g = reader.findViewById(R.id.page_gallery);
		assertTrue(Host.idleUntil(() -> g.getAdapter() != null && g.getChildCount() > 0, 15000));
		return g;
	}

	/** Moves the clock on before the main looper runs, so the gallery's scroll ends at its first step. */
	static void settle() {
		// The clock moves 2 s ahead before the looper runs, so the scroll is already over when its
		// first step runs. Then 1.5 s of idling runs the queued work.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		Host.idleFor(1500);
	}

	static void touch(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// A swipe moves in four equal steps 10 ms apart and lifts at 50 ms; when x0 equals x1 it
		// is a plain tap with no moves and no settle. For example, swiping from 0.8w to 0.2w on a
		// 480 px gallery moves through 312, 240, 168 and 96.
		for (int k = 1; k <= 4 && x0 != x1; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
		if (x0 != x1)
			settle();
	}

	static int currentPage() {
		android.database.Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB()
				.rawQuery("SELECT pagenum FROM current_page WHERE issueid=2001", null);
		// -9 is returned when the issue has no stored row, so it can never equal a real page
		// index.
		int n = c.moveToFirst() ? c.getInt(0) : -9;
		c.close();
		return n;
	}

	/** Shows the toolbar with a tap on the page and opens the thumbnails from it. */
	static Activity thumbs(Activity reader) {
		OnePageGallery g = reader.findViewById(R.id.page_gallery);
		ViewGroup bar = reader.findViewById(R.id.pages_buttons);
		// The bar is hidden first, so the assertion proves the tap itself showed it.
		bar.setVisibility(View.GONE);
		touch(g, g.getWidth() / 2, g.getWidth() / 2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The thumbnail button is the bar's third child.
		bar.getChildAt(2).performClick();
		Activity thumbs = started(ThumbPageActivity.class);
		AdapterView<?> tv = thumbs.findViewById(R.id.page_thumbs);
		assertTrue(Host.idleUntil(() -> tv.getAdapter() != null && tv.getChildCount() > 0, 10000));
		return thumbs;
	}

	/** Brings the column to the middle, touches the thumbnail of the page, then taps its column. */
	static void tapThumb(Activity thumbs, int column, int pageId) {
		AdapterView<?> tv = thumbs.findViewById(R.id.page_thumbs);
		// Selecting the column and settling brings it on screen, so its view is among the children
		// searched below.
		tv.setSelection(column);
		settle();
		for (int c = 0; c < tv.getChildCount(); c++) {
			View thumb = find(tv.getChildAt(c), pageId);
			if (thumb != null) {
				long t = SystemClock.uptimeMillis();
				// The thumbnail receives a down event before the column's item click, so the
				// touched page inside the column is known.
				thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				tv.performItemClick(tv.getChildAt(c), tv.getFirstVisiblePosition() + c, 0);
				return;
			}
		}
		fail("no thumbnail of page " + pageId);
	}

	private static View find(View v, int pageId) {
		// Searches the view tree depth-first by tag. A matching subtree is searched twice: once to
		// test it and once to return the match.
		if (v.getTag() instanceof com.galtero.origin.Issue.Page && ((com.galtero.origin.Issue.Page) v.getTag()).getId() == pageId)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), pageId) != null)
				return find(((ViewGroup) v).getChildAt(i), pageId);
		return null;
	}

	@Test
	public void readFreeIssue() throws Exception {
		Activity list = issueList();
		Activity reader = viewOnline(dialog(list, 2001));
		OnePageGallery g = pages(reader);
		assertEquals(3, g.getAdapter().getCount());
		assertTrue(Host.idleUntil(() -> Host.screenshot(reader, "read-cover").contains("Cover / 3"), 10000));

		touch(g, g.getWidth() * 0.8f, g.getWidth() * 0.2f);
		assertEquals(1, g.getSelectedItemPosition());
		// The stored reading position follows the swipe to page index 1.
		assertEquals(1, currentPage());

		PageViewHolder header = ((PageAdapter) g.getAdapter()).getHolder();
		header.getPageName().performClick();
		// Tapping the page name opens a list of page titles, and item 2 jumps to the third page.
		AlertDialog locator = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Planting calendar", locator.getListView().getAdapter().getItem(2));
		shadowOf(locator.getListView()).performItemClick(2);
		settle();
		assertEquals(2, g.getSelectedItemPosition());
		// The back button returns to the page shown before the jump.
		header.getPageBack().performClick();
		settle();
		assertEquals(1, g.getSelectedItemPosition());

		// the toolbar on a tap, then every page's thumbnail; a tap opens that page
		Activity thumbs = thumbs(reader);
		assertEquals(3, ((AdapterView<?>) thumbs.findViewById(R.id.page_thumbs)).getAdapter().getCount());
		tapThumb(thumbs, 2, 3003);
		// The tapped thumbnail starts a new reader whose Intent asks for page index 2.
		assertEquals(2, started(PageActivity.class).getIntent().getIntExtra("pageNum", -1));
		reader.finish();

		Activity again = viewOnline(dialog(list, 2001));
		// On reopening, the reader's Intent carries page index 1.
		assertEquals(1, again.getIntent().getIntExtra("pageNum", -1));
		ContentServer.stop();
	}
}
