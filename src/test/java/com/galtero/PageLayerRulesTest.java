/*
 * Tests the page layer geometry directly, without opening an issue. It covers Scaler's mapping
 * between page units and screen pixels, ImageLayerView's hit test for the add-favourite corner on
 * a single page and on a spread, and the width alignment of two page bitmaps.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galtero.helper.DisplayHelper;
import com.galtero.ui.layer.ImageLayerView;
import com.galtero.ui.layer.Scaler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the page layers rest on: page <-> screen mapping, and where a touch adds a favourite. */
@RunWith(RobolectricTestRunner.class)
public class PageLayerRulesTest {

	@Test
	public void scalerFitsThePageWholeAndCentredBothWays() {
		// In a zero-size view the scale is 0, and getRealX(30) returns 100, the page's left edge.
		Scaler none = new Scaler(0, 0);
		none.init(100, 50, 700, 850);
		assertEquals(0f, none.getScale(), 0f);
		assertEquals(100f, none.getRealX(30), 0f);

		// 600 x 800 page units (starting at 100,50) in a 300 x 800 view: half size, 200 px free above and below
		Scaler s = new Scaler(300, 800);
		s.init(new RectF(100, 50, 700, 850));
		assertEquals(0.5f, s.getScale(), 1e-6f);
		assertEquals(new Rect(0, 200, 300, 600), s.getScreenRect(new RectF(100, 50, 700, 850)));
		// Page x 400 is 300 units right of the edge at 100, which at scale 0.5 is 150 px. Page y
		// 100 is 50 units below the top at 50, which is 25 px, plus the 200 px margin gives 225.
		assertEquals(150, s.getScreenX(400));
		assertEquals(225, s.getScreenY(100));
		assertEquals(400f, s.getRealX(150), 1e-4f);
		assertEquals(100f, s.getRealY(225), 1e-4f);
		// a wide view centres horizontally instead
		Scaler wide = new Scaler(1000, 400);
		wide.init(0, 0, 600, 800);
		assertEquals(350, wide.getScreenX(0));
		assertEquals(0, wide.getScreenY(0));
		assertEquals(600f, wide.getRealX(650), 1e-4f);
	}

	@Test
	public void aFavouriteIsAddedOnlyInThePagesTopOuterEighth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLayerView single = new ImageLayerView(activity);
		single.setSrc(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
		// A 600 x 800 bitmap laid out 300 x 800 is drawn at half size, as in the Scaler case
		// above.
		single.layout(0, 0, 300, 800);
		// the page shows at (0,200)-(300,600); its top-right eighth is (262.5,200)-(300,250)
		assertTrue(single.hitAddFavorite(295, 205));
		// x 255 lies left of 262.5, y 255 lies below 250, y 195 lies above the page, and x 5 is
		// the single page's other top corner.
		assertFalse(single.hitAddFavorite(255, 205));
		assertFalse(single.hitAddFavorite(295, 255));
		assertFalse(single.hitAddFavorite(295, 195));
		assertFalse(single.hitAddFavorite(5, 205));

		ImageLayerView spread = new ImageLayerView(activity);
		Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		spread.setSrc(new Bitmap[] {page, page});
		// The same bitmap serves both halves, and page indices 1 and 2 make it a spread, so both
		// outer top corners accept a tap.
		spread.setPageIndex(new int[] {1, 2});
		spread.layout(0, 0, 600, 800);
		// the spread shows at (0,200)-(600,600): a corner of 1/8 page width on each outer side
		assertTrue(spread.hitAddFavorite(5, 205));
		assertTrue(spread.hitAddFavorite(595, 205));
		// Each page is 300 px wide on screen, so its corner is 37.5 px wide. x 45 misses the left
		// corner, x 300 is the middle between the pages, and y 255 lies below the 50 px top band.
		assertFalse(spread.hitAddFavorite(45, 205));
		assertFalse(spread.hitAddFavorite(300, 205));
		assertFalse(spread.hitAddFavorite(595, 255));
	}

	@Test
	public void twoPagesOfOneShapeButDifferentWidthsAreAligned() {
		DisplayHelper.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
		Bitmap[] pages = ImageLayerView.alignTwoBitmapsByWidth(new Bitmap[] {Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)});
		// Both bitmaps are 3:4, and the wider one is brought down to the narrower width: 900
		// becomes 600.
		assertEquals(600, pages[0].getWidth());
		assertEquals(600, pages[1].getWidth());
	}
}
