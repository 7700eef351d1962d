/*
 * Shared helpers for the reader tests that extend this class. openOnline walks from the storage
 * screen through the issue list, login and download dialog to issue 2001 shown online. The touch,
 * matrix and bitmap helpers let subclasses drive and inspect the page. Started Intents are taken
 * in order from Host.nextStarted, so each helper drops or skips the ones it does not want. The
 * @After method stops the stub server after every test.
 */
package com.galtero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.structure.Issue;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.toolbar.ToolButton;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ContentServer;

/** The user's way from the program's start to the free issue 2001 read online, and what the other tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class OnlineIssue {

	@After
	public void stop() throws Exception {
		ContentServer.stop();
	}

	/**
	 * Returns the first Intent after the click that is not an interstitial, or null if none came.
	 * If no ToolButton's text equals the string resource, nothing is clicked.
	 */
	static Intent toolbar(PageActivity page, int name) {
		// a tap on the page (off its links) shows the bar; the button is tapped before its auto-hide can run
		View gallery = page.findViewById(R.id.page_gallery);
		touch(gallery, MotionEvent.ACTION_DOWN, gallery.getWidth() / 2, gallery.getHeight() / 2);
		touch(gallery, MotionEvent.ACTION_UP, gallery.getWidth() / 2, gallery.getHeight() / 2);
		ViewGroup bar = page.findViewById(R.id.pages_buttons);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ToolButton && page.getString(name).equals(((ToolButton) bar.getChildAt(i)).getText()))
				bar.getChildAt(i).performClick();
		return next();
	}

	/** The next Intent the app started, past the page-2 interstitial that the gallery's neighbour slot brings up. */
	static Intent next() {
		Intent i;
		do
			i = Host.nextStarted();
		while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("InterstitialActivity"));
		return i;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ---- helpers: the user's way from the program's start to issue 2001 read online ----

	static PageActivity openOnline() throws Exception {
		ContentServer.start();
		Host.device();
		// setup drives the activity through create, start and resume, so the continue button
		// exists and can be clicked.
		Activity storage = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		storage.findViewById(R.id.storageSelectionContinue).performClick();
		MagazineActivity magazine = Host.start(await(MagazineActivity.class));
		AdapterView<?> list = magazine.findViewById(R.id.main_issues);
		View[] cover = new View[1];
		// The one-element array carries the found cover out of the lambda. The grid has the cover
		// as a child only after the issue list has loaded.
		assertTrue(Host.idleUntil(() -> (cover[0] = child(list, 2001)) != null, 30000));
		list.performItemClick(cover[0], list.getPositionForView(cover[0]), 0);
		// The login screen is started but never filled in; for issue 2001 the flow goes on to the
		// download dialog.
		Host.start(await(LoginActivity.class));
		DownloadDlgActivity dialog = Host.start(await(DownloadDlgActivity.class));
		View wait = dialog.findViewById(R.id.dl_dlg_wait);
		// View online is pressed only after the wait indicator is gone.
		assertTrue(Host.idleUntil(() -> wait.getVisibility() == View.GONE, 30000));
		dialog.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		PageActivity page = Host.start(await(PageActivity.class));
		Intent help;
		// Implicit Intents are skipped. The first explicit one, if any, is treated as the help
		// screen and answered with RESULT_OK.
		while ((help = Host.nextStarted()) != null && help.getComponent() == null)
			;
		if (help != null)
			shadowOf(page).receiveResult(help, Activity.RESULT_OK, null);
		// the page is on screen once its laid-out image layer has the page image
		assertTrue(Host.idleUntil(() -> pageLayout(page) != null && pageLayout(page).getImageLayer().getWidth() > 0
				&& pageLayout(page).getImageLayer().getBounds() != null, 30000));
		// Drains whatever else the reader started, so later helpers begin with an empty queue.
		while (Host.nextStarted() != null)
			;
		return page;
	}

	/** Waits for the app to start the activity, passing over what it starts for other apps (news pages). */
	static Intent await(Class<?> activity) {
		Intent[] found = new Intent[1];
		// Implicit Intents and Intents for other activities are consumed and dropped. The
		// assignment inside the return is always non-null, so the lambda returns true as soon as a
		// match is stored.
		assertTrue(Host.idleUntil(() -> {
			for (Intent i; (i = Host.nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
					return (found[0] = i) != null;
			return false;
		}, 30000));
		return found[0];
	}

	static View child(AdapterView<?> list, int issueId) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof Issue && ((Issue) list.getChildAt(i).getTag()).getId() == issueId)
				return list.getChildAt(i);
		return null;
	}

	/**
	 * Null until the gallery has a selected view.
	 */
	static PageViewLayout pageLayout(PageActivity page) {
		View selected = ((AdapterView<?>) page.findViewById(R.id.page_gallery)).getSelectedView();
		return selected == null ? null : (PageViewLayout) selected.findViewById(R.id.page_layout);
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * xy holds x,y pairs, one pointer each; an odd trailing value is dropped by the integer
	 * division. For example, touch(v, ACTION_DOWN, 10, 20, 30, 40) dispatches one event with
	 * pointer 0 at (10,20) and pointer 1 at (30,40). Down time and event time are both now.
	 */
	static void touch(View v, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The trailing arguments set meta state and button state to 0, x and y precision to 1,
		// then device id, edge flags, source and flags to 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static float[] values(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	/**
	 * MSCALE_X of the image matrix is the horizontal zoom of the shown image.
	 */
	static float scale(ImageView v) {
		return values(v)[Matrix.MSCALE_X];
	}

	/**
	 * Samples every second pixel in both directions, so only about a quarter of the pixels are
	 * checked. A pixel counts as dark when red plus green plus blue is under 150 out of 765. For
	 * example, an all-black 4 x 4 bitmap checks (0,0), (2,0), (0,2) and (2,2) and returns 4.
	 */
	static int dark(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (Color.red(b.getPixel(x, y)) + Color.green(b.getPixel(x, y)) + Color.blue(b.getPixel(x, y)) < 150)
					n++;
		return n;
	}
}
