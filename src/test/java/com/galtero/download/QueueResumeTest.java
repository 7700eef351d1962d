/*
 * Checks that a cut-off download stays queued and resumes on the next start. The free first issue
 * is asked for while the stub server is down, so it stays queued with no pages. A paid issue with
 * no auth row goes straight to the download processor and must not even be queued. The first
 * magazine screen is then destroyed and a fresh one built with the server back. The queued issue
 * must then load fully, leave the queue empty, and show its finished cover.
 */
package com.galtero.download;

import static com.galtero.download.FullIssueDownloadTest.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.DownloadDlgActivity;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.StorageSelectionActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.ui.IssueView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ContentServer;

/** Download queue rules: a download cut off stays queued and resumes after the list's first build in a new start; an issue never authorised is not loaded. */
@RunWith(RobolectricTestRunner.class)
public class QueueResumeTest {

	@Test
	public void unfinishedDownloadResumesAfterRestart() throws Exception {
		ContentServer.start();
		Host.device();
		Activity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		s.findViewById(R.id.storageSelectionContinue).performClick();
		ActivityController<MagazineActivity> first = Robolectric.buildActivity(MagazineActivity.class, FullIssueDownloadTest.nextActivity()).setup();
		MagazineActivity mag = first.get();
		// The list must hold more than one child, so the cover at position 0 exists before the
		// dialog is opened on it.
		assertTrue(Host.idleUntil(() -> ((AdapterView<?>) mag.findViewById(R.id.main_issues)).getChildCount() > 1, 30000));
		Intent[] login = new Intent[1];
		DownloadDlgActivity dlg = FullIssueDownloadTest.openDialog(mag, 0, login);
		View b = dlg.findViewById(R.id.dl_dlg_download_btn);
		// With the server stopped before the click, nothing can be fetched, which is how the
		// download is cut off and left in the queue.
		ContentServer.stop();
		b.performClick();
		// The login activity that openDialog recorded is answered with a cancel, and the queue row
		// for 2001 must still appear.
		shadowOf(mag).receiveResult(login[0], Activity.RESULT_CANCELED, null);
		assertTrue(Host.idleUntil(() -> count("fullissuequeue", 2001) == 1, 10000));
		Host.idleFor(1000);
		assertEquals(0, count("fullissues", 2001));
		assertEquals(0, count("fullissuepages", 2001));
		// no auth row for the paid issue: nothing is queued or loaded
		FullIssueDownloadProcessor.getInstance().fullDownload(1001, 2002, new Handler(), false);
		Host.idleFor(500);
		assertEquals(0, count("fullissuequeue", 2002));
		// Destroying the first screen ends this start; only the queue row for 2001 carries over
		// into the next.
		first.pause().stop().destroy();

		// next start, the server is back
		ContentServer.start();
		// An empty intent builds the magazine screen as on a new start; the queued download must
		// then run on its own, with no dialog or tap.
		MagazineActivity again = Robolectric.buildActivity(MagazineActivity.class, new Intent()).setup().get();
		assertTrue(Host.idleUntil(() -> count("fullissues", 2001) == 1, 30000));
		assertEquals(0, count("fullissuequeue", 0));
		assertEquals(3, count("fullissuepages", 2001));
		assertTrue(count("offline_keywords", 0) > 0);
		assertEquals(0, count("fullissues", 2002));
		Host.idleFor(200);
		IssueView cover = (IssueView) ((AdapterView<?>) again.findViewById(R.id.main_issues)).getChildAt(0);
		// All three pages were stored, so the finished cover stands at page 3 and is no longer in
		// indicator mode.
		assertEquals(3, cover.getCurrentPage());
		assertFalse(cover.isIndicatorMode());
	}
}
