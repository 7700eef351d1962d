/*
 * Checks the link-layer rules that taps rest on. Helpers build links with page coordinates, wrap
 * each in a LinkActivator whose action records the link id in ran, and lay them out in a layer
 * over a 600x800 page shown at 300x400. Each test then checks what hit returns and which ids ran.
 * Further tests cover a zero-sized link that spans the page, the link tint, the rollover list, and
 * a popup link parsed into the database and read back.
 */
package com.galtero.links;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.RectF;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.LinkDB;
import com.galtero.downloader.LinkFactory;
import com.galtero.structure.Page;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the link taps rest on: the hit test over a 600x800 page shown at 300x400, the whole-page link, the tint,
 * the rollover list, a popup slideshow on a page read again from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Ids of links whose action ran, in order. JUnit builds a new instance per test, so each test
	 * starts with an empty list.
	 */
	private final List<Integer> ran = new ArrayList<>();

	/**
	 * Corners are in page pixels (the 600x800 bounds), not screen pixels.
	 */
	private <T extends Link> T link(T l, int id, float x1, float y1, float x2, float y2) {
		l.setId(id);
		l.setX1(x1);
		l.setY1(y1);
		l.setX2(x2);
		l.setY2(y2);
		return l;
	}

	private LinkActivator activator(Link l) {
		// A link of type 7 gets no action and so never records an id; every other link records its
		// id when its action runs.
		return new LinkActivator(l.getType() == 7 ? null : new Action(context, l) {
			public void action() {
				ran.add(parentLink.getId());
			}
		}, l, new RectF(l.getX1(), l.getY1(), l.getX2(), l.getY2()));
	}

	private LinksLayerViewgroup layer(Link... links) {
		LinksLayerViewgroup layer = new LinksLayerViewgroup(context);
		for (Link l : links)
			layer.addLink(activator(l));
		// The page is 600x800 but laid out at 300x400, so every screen point maps to twice its
		// value on the page.
		layer.setBounds(600, 800);
		layer.layout(0, 0, 300, 400);
		return layer;
	}

	@Test
	public void hitTestInScreenPixels() {
		// The link spans page 100..200 on both axes, which is screen 50..100 at half scale.
		LinksLayerViewgroup layer = layer(link(new RegularLink(1, 2), 1, 100, 100, 200, 200));
		// (75,75) is page (150,150), inside the link, so it hits and records id 1; (110,75) is
		// page (220,150), outside, so it misses and records nothing.
		assertTrue(layer.hit(75, 75));
		assertFalse(layer.hit(110, 75));
		assertEquals(Arrays.asList(1), ran);
	}

	@Test
	public void swfNeverTakesTheTapAndHtmlLetsItThrough() {
		Link swf = link(new SWFLink(1, 2), 7, 0, 0, 600, 400);
		Link html = link(new HTMLLink(1, 2), 19, 0, 0, 600, 800);
		Link web = link(new RegularLink(1, 2), 1, 0, 400, 600, 800);
		// The HTML link covers the whole page, the web link the lower half (screen y 200..400),
		// the type-7 link the upper half (screen y 0..200).
		LinksLayerViewgroup layer = layer(html, web, swf);
		// At (10,300) the HTML link runs and lets the tap through to the web link, which runs and
		// takes it: ids 19 then 1.
		assertTrue(layer.hit(10, 300));
		// At (10,10) only the HTML link runs (19 again), and the hit reports false over the type-7
		// link.
		assertFalse(layer.hit(10, 10));
		assertEquals(Arrays.asList(19, 1, 19), ran);
		// Without the type-7 link, the same point reports a hit.
		assertTrue(layer(web, html).hit(10, 10));
	}

	@Test
	public void wholePageLinkAndTint() {
		Page page = new Page(1, 2, 1, "p");
		page.setLargeViewWidth(600);
		page.setLargeViewHeight(800);
		// All four corners are zero, yet the link must answer a tap at the page's far corner,
		// (299,399) on a 300x400 layout.
		Link web = link(new RegularLink(1, 2), 1, 0, 0, 0, 0);
		web.setColor(0xFF336699);
		web.setUrl("http://127.0.0.1/x");
		page.setLinks(Arrays.asList(web));
		PageViewHolder holder = new PageViewHolder(context);
		holder.setPageLayout(new PageViewLayout(context));
		new PortraitPageAdapter(org.robolectric.Robolectric.setupActivity(android.app.Activity.class), 1, new Page[] {page}, false, false)
				.setLinksLayoutViewgroup(page, holder, 1, false, null);
		LinksLayerViewgroup layer = holder.getPageLayout().getLinksLayer();
		layer.layout(0, 0, 300, 400);
		assertTrue(layer.hit(299, 399));
		LinkActivator a = ((com.galtero.ui.layer.LinkviewData) layer.getChildAt(0).getTag()).getLinkActivator();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888);
		// The scaler maps the 600x800 page onto the 300x400 bitmap, the same half scale the layer
		// uses.
		com.galtero.ui.layer.Scaler s = new com.galtero.ui.layer.Scaler(300, 400);
		s.init(0, 0, 600, 800);
		a.draw(new android.graphics.Canvas(b), s, false);
		// The tint is drawn half transparent: the centre pixel, (150,200), must have alpha 0x7F.
		assertEquals(0x7F, android.graphics.Color.alpha(b.getPixel(150, 200)));
	}

	@Test
	public void rolloverKeepsOnlyThePagesRolloversOnce() {
		RolloverLink bench = new RolloverLink(1, 2), lamp = new RolloverLink(1, 2);
		bench.setLinks(Arrays.asList(new RegularLink(1, 2), bench, lamp));
		// The first call keeps only bench and lamp and drops the regular link. The second call
		// adds lamp, which is already held, so it is not added twice: the list stays [bench,
		// lamp].
		bench.setLinks(Arrays.asList(lamp));
		assertEquals(Arrays.asList(bench, lamp), bench.getLinks());
	}

	@Test
	public void pageReadAgainKeepsItsPopupSlideshowBeforeTheSlidesArrive() throws Exception {
		String xml = "<links><link link_id=\"46\" type=\"17\" x1=\"0\" y1=\"0\" x2=\"10\" y2=\"10\" alpha=\"30\" color=\"0000FF\" popup=\"true\""
				+ " xml_url=\"http://127.0.0.1:8765/slideshow.php?id=802\"/></links>"; // no server runs: the slides never come
		// The database and downloaders are created before parsing, because parse writes through
		// the helper's writable database.
		GalteRoApplication.getInstance().createDatabase();
		GalteRoApplication.getInstance().createDownloaders();
		LinkFactory.parse(2002, 3101, new ByteArrayInputStream(xml.getBytes()),
				GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB(), 0, null);
		// The link is read back by page id alone, with no slides ever fetched, yet it must keep
		// its id and popup flag.
		List<Link> again = LinkDB.checkLinkDB(3101);
		assertEquals(1, again.size());
		assertEquals(46, again.get(0).getId());
		assertTrue(again.get(0).isPopup());
	}
}
