package com.galtero.links;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.PageActivity;
import com.galtero.StorageSelectionActivity;
import com.galtero.downloader.ILinkLoadListener;
import com.galtero.downloader.LinkDownloader;
import com.galtero.structure.Issue;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.action.SlideShowDialog;
import com.galtero.ui.layer.HTMLOverlayLayer;
import com.galtero.ui.layer.HtmlOverlayView;
import com.galtero.ui.layer.LinkviewData;
import com.galtero.ui.layer.VideoViewAutoPlay;
import com.galtero.ui.mediadeck.VideoSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

/** A tap on each kind of link of the sample issue 2001 in the reader. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

	/** From the start to the reader of issue 2001, as a user: storage OK, cover, View online, help closed. */
	static PageActivity open() throws Exception {
		return open(2001);
	}

	/** As open(), or for the paid issue 2002 its preview (Preview button; the cover interstitial left unopened). */
	static PageActivity open(int issue) throws Exception {
		ContentServer.start();
		Host.device();
		Robolectric.buildActivity(StorageSelectionActivity.class).setup().get()
				.findViewById(R.id.storageSelectionContinue).performClick();
		Activity magazines = Host.start(Host.nextStarted());
		AdapterView<?> list = magazines.findViewById(R.id.main_issues);
		assertTrue(Host.idleUntil(() -> cover(list, issue) != null, 20000));
		list.performItemClick(cover(list, issue), 0, 0);
		Activity login = Host.start(Host.nextStarted());
		View online = issue == 2001 ? Host.start(started(null)).findViewById(R.id.dl_dlg_view_online_btn)
				: login.findViewById(R.id.previewButton);
		assertTrue(Host.idleUntil(() -> online.isEnabled() && online.getVisibility() == View.VISIBLE, 20000));
		online.performClick();
		PageActivity page = Host.start(started(null));
		Intent help = started(null);
		if (help.getComponent().getClassName().endsWith("InterstitialActivity"))
			help = started(null);
		Activity helpActivity = Host.start(help);
		helpActivity.findViewById(R.id.help_close).performClick();
		shadowOf(page).receiveResult(help, shadowOf(helpActivity).getResultCode(), null);
		// the reader opens at the page read last (the cover at the first start)
		assertTrue(Host.idleUntil(() -> link(page, 11) != null || link(page, 21) != null || link(page, 31) != null
				|| link(page, 41) != null || link(page, 43) != null, 20000));
		Host.idleFor(1000);
		while (Host.nextStarted() != null);
		return page;
	}

	private static View cover(AdapterView<?> list, int issue) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof Issue && ((Issue) list.getChildAt(i).getTag()).getId() == issue)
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

	@Test
	public void previewCoverPlaysItsInlineVideoAndOpensThePopupSlideshow() throws Exception {
		PageActivity page = open(2002);
		assertTrue(Host.idleUntil(() -> link(page, 45) != null && link(page, 46) != null, 20000));
		View video = link(page, 45);
		assertTrue(video instanceof VideoSurfaceView && video instanceof VideoViewAutoPlay); // kept out of the link fade
		assertTrue("autostart", ((VideoView) video).isPlaying());
		assertEquals("http://127.0.0.1:8765/media/2001/clip.mp4", shadowOf((VideoView) video).getVideoURIString());
		tap(page, 45);
		assertFalse(((VideoView) video).isPlaying());
		tap(page, 45);
		assertTrue(((VideoView) video).isPlaying());
		assertFalse(link(page, 46) instanceof SlideshowView);
		tap(page, 46);
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SlideShowDialog, 5000));
	}

	@Test
	public void zoomedPageShowsHtmlAndSwfAndGoesToThePage() throws Exception {
		PageActivity page = open(2002);
		PageActivity.jumpToPage(page, 1, "menu");
		assertTrue(Host.idleUntil(() -> link(page, 49) != null, 20000));
		Host.idleFor(300);
		int[] at = new int[2];
		link(page, 49).getLocationInWindow(at);
		for (int i = 0; i < 2; i++) // a double tap just above the go-to-page link
			touch(page, at[0] + 20, at[1] - 4);
		Intent zoom = started(null);
		assertEquals("com.galtero.LargePDFActivity", zoom.getComponent().getClassName());
		Activity large = Host.start(zoom);
		ViewGroup area = large.findViewById(R.id.pdfViewArea);
		List<View> views = new ArrayList<>();
		assertTrue(Host.idleUntil(() -> {
			views.clear();
			collect(area, views);
			return views.stream().filter(v -> v instanceof HtmlOverlayView).count() == 2;
		}, 30000));
		assertTrue(views.stream().anyMatch(v -> v instanceof HTMLOverlayLayer));
		// the zoomed page opens at 1:1 on its top: a drag up brings its foot with the link (page y 700-800) in sight
		Host.idleFor(1500);
		area.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		large.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 400, 0));
		large.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, at[0] + 100, at[1] + 20, 0));
		large.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 20, 0));
		Host.idleFor(1500);
		float[] m = new float[9];
		((ImageView) area.findViewWithTag("bitmapLayer")).getImageMatrix().getValues(m);
		float y = 750 * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
		assertTrue(y < area.getHeight());
		touch(large, at[0] + 100, at[1] + y);
		Intent back = started(null);
		assertEquals("com.galtero.PageActivity", back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("pageNum", -1));
		assertEquals("page", back.getStringExtra("PageJumpSource"));
		assertTrue(large.isFinishing());
	}

	private static void touch(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Pages 3002 (rollover, article) and 3003 (HTML, article): each completes once, with all it waits for. */
	@Test
	public void aPageWithArticlesAndRolloverOrHtmlCompletesOnceWhenAllHaveArrived() throws Exception {
		ContentServer.start();
		Host.device();
		GalteRoApplication.getInstance().createDatabase();
		GalteRoApplication.getInstance().createCacheAndFilesDirectories(); // as the storage screen does
		List<String> done = new ArrayList<>();
		for (int pageId : new int[] {3002, 3003}) {
			LinkDownloader loader = new LinkDownloader(2001, LinkDownloader.MEDIA_PROCESSING_NONE);
			loader.addListener(new ILinkLoadListener() {
				public void onLinksLoaded(int id, List<Link> links, boolean isRight) {
					StringBuilder arrived = new StringBuilder().append(id);
					for (Link l : links)
						if (l instanceof ArticleLink && ((ArticleLink) l).getContent() != null
								|| l instanceof HTMLLink && ((HTMLLink) l).getResourseUrl() != null
								|| l instanceof RolloverLink && ((RolloverLink) l).getTitle() != null)
							arrived.append(' ').append(l.getId());
					done.add(arrived.toString());
				}

				public void onLinksLoadFails(int id) {
					done.add(id + " failed");
				}
			});
			loader.start(pageId, false, pageId - 3001);
		}
		assertTrue(done.toString(), Host.idleUntil(() -> done.size() >= 2, 20000));
		Host.idleFor(2000);
		assertEquals(List.of("3002 23 24 25", "3003 32 35"), done.stream().sorted().collect(java.util.stream.Collectors.toList()));
	}
}
