/*
 * Opens issue 2001 online through OnlineIssue's helpers and double taps the page into
 * LargePDFActivity. It then checks the PDF render against the page image, a two-finger pinch, a
 * one-finger drag and the way back to PageActivity on page 0. The bitmap layer carries the
 * gesture's matrix, while the pdf layer holds the render.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydador.landscapearchitectbusiness.R;

import org.junit.Test;

/** Zoom (LargePDFActivity): double tap, the page PDF rendered, pinch, drag, back. */
public class ZoomTest extends OnlineIssue {

	@Test
	public void zoomRendersThePdfAndPinchesAndGoesBack() throws Exception {
		PageActivity page = openOnline();
		View gallery = page.findViewById(R.id.page_gallery);
		// Two taps in a row make a double tap, and the page screen finishes as the zoom screen is
		// started.
		tap(gallery);
		tap(gallery);
		Intent intent = next();
		assertEquals(LargePDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2001, intent.getIntExtra("largeViewIssueId", 0));
		assertTrue(page.isFinishing());
		LargePDFActivity large = Host.start(intent);
		View area = large.findViewById(R.id.pdfViewArea);
		ImageView pdf = area.findViewWithTag("pdfLayer"), bitmap = area.findViewWithTag("bitmapLayer");
		assertTrue(Host.idleUntil(() -> pdf.getVisibility() == View.VISIBLE && pdf.getDrawable() != null, 30000));
		// the page's PDF carries black text on a coloured page: the render shows both
		Bitmap shown = ((BitmapDrawable) pdf.getDrawable()).getBitmap();
		assertTrue(dark(shown) > 0);
		Bitmap image = BitmapFactory.decodeFile("stubs/data/files/2001/p1.png");
		// Compares a pixel near the bottom centre of the render with pixel (300,795) of the page
		// image, within 3 per colour channel.
		int a = shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 5), b = image.getPixel(300, 795);
		assertEquals(Color.green(b), Color.green(a), 3);
		assertEquals(Color.red(b), Color.red(a), 3);

		touch(area, MotionEvent.ACTION_DOWN, 100, 100);
		// 1 << 8 puts pointer index 1 into the action's index bits, so the second finger goes down
		// at (150,150).
		touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 150, 150);
		touch(area, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
		// The fingers move from about 70.7 px apart (50 along each axis) to about 282.8 px apart
		// (200 along each axis), a factor of 4.
		assertEquals(4f, scale(bitmap), 0.01f);
		touch(area, MotionEvent.ACTION_POINTER_UP | (1 << 8), 50, 50, 250, 250);
		touch(area, MotionEvent.ACTION_UP, 50, 50);
		// Once the fingers lift, the pdf layer must become visible again.
		assertTrue(Host.idleUntil(() -> pdf.getVisibility() == View.VISIBLE, 20000));
		float[] before = values(bitmap);
		touch(area, MotionEvent.ACTION_DOWN, 200, 200);
		touch(area, MotionEvent.ACTION_MOVE, 100, 150);
		float[] after = values(bitmap);
		// A drag from (200,200) to (100,150) shifts the image by −100 in x and −50 in y.
		assertEquals(before[Matrix.MTRANS_X] - 100, after[Matrix.MTRANS_X], 0.5f);
		assertEquals(before[Matrix.MTRANS_Y] - 50, after[Matrix.MTRANS_Y], 0.5f);
		touch(area, MotionEvent.ACTION_UP, 100, 150);

		large.onBackPressed();
		Intent back = next();
		assertEquals(PageActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(2001, back.getIntExtra("issueId", 0));
		assertEquals(0, back.getIntExtra("pageNum", -1));
	}
}
