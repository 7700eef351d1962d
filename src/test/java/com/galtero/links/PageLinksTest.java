package com.galtero.links;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.DownloadDlgActivity;
import com.galtero.Host;
import com.galtero.PageActivity;
import com.galtero.StorageSelectionActivity;
import com.galtero.structure.Issue;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.layer.HtmlOverlayView;
import com.galtero.ui.layer.LinkviewData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

/** J20: a tap on each kind of link of the sample issue 2001 in the reader. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

	/** From the start to the reader of issue 2001, as a user: storage OK, cover, View online, help closed. */
	static PageActivity open() throws Exception {
		ContentServer.start();
		Host.device();
		Robolectric.buildActivity(StorageSelectionActivity.class).setup().get()
				.findViewById(R.id.storageSelectionContinue).performClick();
		Activity magazines = Host.start(Host.nextStarted());
		AdapterView<?> list = magazines.findViewById(R.id.main_issues);
		assertTrue(Host.idleUntil(() -> cover(list) != null, 20000));
		list.performItemClick(cover(list), 0, 0);
		Host.start(Host.nextStarted());
		DownloadDlgActivity dialog = Host.start(started(null));
		View online = dialog.findViewById(R.id.dl_dlg_view_online_btn);
		assertTrue(Host.idleUntil(online::isEnabled, 20000));
		online.performClick();
		PageActivity page = Host.start(Host.nextStarted());
		Intent help = Host.nextStarted();
		Activity helpActivity = Host.start(help);
		helpActivity.findViewById(R.id.help_close).performClick();
		shadowOf(page).receiveResult(help, shadowOf(helpActivity).getResultCode(), null);
		// the reader opens at the page read last (the cover at the first start)
		assertTrue(Host.idleUntil(() -> link(page, 11) != null || link(page, 21) != null || link(page, 31) != null, 20000));
		Host.idleFor(1000);
		while (Host.nextStarted() != null);
		return page;
	}

	private static View cover(AdapterView<?> list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof Issue && ((Issue) list.getChildAt(i).getTag()).getId() == 2001)
				return list.getChildAt(i);
		return null;
	}

	/** The next Intent the app starts whose action is the given one (null: an activity of the app). */
	static Intent started(String action) {
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
			for (Intent i; (i = Host.nextStarted()) != null;)
				if (action == null ? i.getComponent() != null : action.equals(i.getAction()))
					return (found[0] = i) != null;
			return false;
		}, 20000);
		return found[0];
	}

	/** The view over link ID on the page the reader shows. */
	static View link(PageActivity page, int id) {
		View selected = ((OnePageGallery) page.findViewById(R.id.page_gallery)).getSelectedView();
		List<View> views = new ArrayList<>();
		collect(selected, views);
		for (View v : views)
			if (v.getTag() instanceof LinkviewData && ((LinkviewData) v.getTag()).getLinkActivator().getLink().getId() == id)
				return v;
		return null;
	}

	static void collect(View v, List<View> out) {
		if (v == null)
			return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** A finger's tap on the middle of link ID. */
	static void tap(PageActivity page, int id) {
		Host.idleFor(300);
		View v = link(page, id);
		assertNotNull("link " + id, v);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 4f, y = at[1] + v.getHeight() * 3 / 4f; // off the favourite corner
		View bar = page.findViewById(R.id.pages_buttons);
		int[] top = new int[2];
		bar.getLocationInWindow(top);
		if (bar.getVisibility() == View.VISIBLE && y >= top[1]) // the part of the link the toolbar leaves in sight
			y = (at[1] + top[1]) / 2f;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idleFor(200);
	}

	@After
	public void stop() {
		ContentServer.stop();
	}

	@Test
	public void eachLinkKindDoesWhatItsTapMeans() throws Exception {
		PageActivity page = open();
		OnePageGallery gallery = page.findViewById(R.id.page_gallery);
		assertEquals(0xFFFF0000, ((LinkviewData) link(page, 11).getTag()).getLinkActivator().getLink().getColor());
		tap(page, 11);
		assertEquals("http://127.0.0.1:8765/web/acme.html", started(Intent.ACTION_VIEW).getDataString());
		tap(page, 13);
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:editor@garden.example", mail.getDataString());
		tap(page, 12);
		assertTrue(Host.idleUntil(() -> gallery.getSelectedItemPosition() == 2 && link(page, 31) != null, 20000));
		assertTrue(link(page, 31) instanceof SlideshowView);
		assertTrue(link(page, 32) instanceof HtmlOverlayView && link(page, 33) instanceof HtmlOverlayView);
		tap(page, 35);
		assertEquals("com.galtero.ArticleActivity", started(null).getComponent().getClassName());
		tap(page, 34);
		assertTrue(Host.idleUntil(() -> gallery.getSelectedItemPosition() == 0, 20000));
		PageActivity.jumpToPage(page, 1, "menu"); // what the page locator does (a swipe's fling never ends under Robolectric)
		assertTrue(Host.idleUntil(() -> link(page, 24) != null, 20000));
		tap(page, 21);
		assertEquals("audio/*", started(Intent.ACTION_VIEW).getType());
		tap(page, 22);
		assertEquals("video/*", started(Intent.ACTION_VIEW).getType());
		tap(page, 23);
		assertEquals("com.galtero.ArticleActivity", started(null).getComponent().getClassName());
		tap(page, 24);
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RolloverDialog, 5000));
	}
}
