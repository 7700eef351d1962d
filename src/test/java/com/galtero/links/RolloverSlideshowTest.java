package com.galtero.links;

import static com.galtero.links.PageLinksTest.link;
import static com.galtero.links.PageLinksTest.open;
import static com.galtero.links.PageLinksTest.started;
import static com.galtero.links.PageLinksTest.tap;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.PageActivity;
import com.galtero.downloader.LinkDB;
import com.galtero.downloader.RolloverDownloader;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.action.SlideShowDialog;
import com.galtero.ui.action.WishlistDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentServer;

/** Rollover pop-up and wishlist, and slideshow, reached by taps on the links of issue 2001. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RolloverSlideshowTest {

	@After
	public void stop() {
		ContentServer.stop();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void rolloverWishlistAndBuyNow() throws Exception {
		PageActivity page = open();
		PageActivity.jumpToPage(page, 1, "menu");
		assertTrue(Host.idleUntil(() -> link(page, 24) != null, 20000));
		com.galtero.structure.links.RolloverLink lamp = (com.galtero.structure.links.RolloverLink)
				((com.galtero.ui.layer.LinkviewData) link(page, 25).getTag()).getLinkActivator().getLink();
		assertEquals("Solar Lamp", lamp.getTitle());
		assertEquals(0xFF0066FF, lamp.getOutlineColor()); // "G"
		assertEquals(0xFF990000, lamp.getPriceColor());
		// read again from the database, the bench keeps its category and its brand
		RolloverLink bench = (RolloverLink) LinkDB.checkLinkDB(3002).stream().filter(l -> l.getId() == 24).findFirst().get();
		assertEquals(3, bench.getSkuCategoryId());
		assertEquals(9, bench.getBrandId());
		tap(page, 24);
		RolloverDialog rollover = (RolloverDialog) ShadowDialog.getLatestDialog();
		assertEquals("Garden Bench", text(rollover, R.id.rollover_title));
		assertEquals("Price: $199", text(rollover, R.id.rollover_price));
		assertEquals("Teak bench for two", text(rollover, R.id.rollover_description));
		rollover.findViewById(R.id.rollover_add_to_wishlist).performClick();
		assertEquals("REMOVE FROM WISHLIST", text(rollover, R.id.rollover_add_to_wishlist));
		rollover.findViewById(R.id.invoke_wishlist).performClick();
		WishlistDialog wishlist = (WishlistDialog) ShadowDialog.getLatestDialog();
		ListView list = wishlist.findViewById(R.id.rollover_wishlist_list);
		Host.idleFor(500);
		assertEquals(1, list.getAdapter().getCount());
		wishlist.findViewById(R.id.wishlist_email_button).performClick();
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		list.getChildAt(0).findViewById(R.id.wishlist_swipe_button).performClick();
		Host.idleFor(500);
		assertEquals(0, list.getAdapter().getCount());
		wishlist.findViewById(R.id.wishlist_delete_button).performClick();
		rollover.findViewById(R.id.rollover_buy_now).performClick();
		assertEquals("http://127.0.0.1:8765/web/acme.html", started(Intent.ACTION_VIEW).getDataString());
		assertFalse(rollover.isShowing());
	}

	@Test
	public void aColourOfSixGsIsTheDefaultBlue() throws Exception {
		HttpServer server = Host.serve(query -> "<rollovers><rollover><id>9</id><outlineColor>GGGGGG</outlineColor></rollover></rollovers>");
		try {
			Host.device();
			GalteRoApplication.getInstance().createDatabase();
			RolloverLink lamp = new RolloverLink(2001, 2);
			RolloverDownloader rd = new RolloverDownloader(2001, 2, GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB());
			rd.setRolloverToFillWithData(lamp);
			rd.start();
			Host.idleUntil(() -> lamp.getOutlineColor() != 0, 10000);
			assertEquals(0xFF0066FF, lamp.getOutlineColor());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void slideshowAdvancesAndGoesFullScreen() throws Exception {
		PageActivity page = open();
		PageActivity.jumpToPage(page, 2, "menu");
		assertTrue(Host.idleUntil(() -> link(page, 31) != null, 20000));
		SlideshowView slides = (SlideshowView) link(page, 31);
		int first = field(slides, "positionControl");
		assertTrue("advances", Host.idleUntil(() -> (int) field(slides, "positionControl") != first, 8000));
		Host.screenshot(page, "slideshow");
		android.graphics.Rect full = field(slides, "fullScreenRect");
		long t = SystemClock.uptimeMillis();
		slides.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, full.centerX(), full.centerY(), 0));
		assertEquals(View.GONE, slides.getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SlideShowDialog);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
