/*
 * Checks that a second issue asked for during a running download waits in the queue. The free
 * first issue is started with its last file held back by the stub server, so it is still loading
 * when the paid second issue, logged in with granted credentials, is asked for. That second issue
 * must only be queued, with no pages. After a fresh start with the hold lifted, both issues must
 * load and both covers must show finished progress.
 */
package com.galtero.download;

import static com.galtero.download.FullIssueDownloadTest.count;
import static com.galtero.download.FullIssueDownloadTest.nextActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.DownloadDlgActivity;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.StorageSelectionActivity;
import com.galtero.ui.IssueView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ContentServer;

/** A second issue asked for while the first loads waits in the queue; after a new start both load, each cover showing its progress. */
@RunWith(RobolectricTestRunner.class)
public class SecondIssueQueueTest {

	@Test
	public void secondIssueWaitsThenLoads() throws Exception {
		ContentServer.start();
		Host.device();
		// The stub server accepts these credentials for issue 2002 only, so the login form filled
		// in below succeeds.
		ContentServer.grantLogin(2002, "anna", "secret");
		Activity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		s.findViewById(R.id.storageSelectionContinue).performClick();
		ActivityController<MagazineActivity> first = Robolectric.buildActivity(MagazineActivity.class, nextActivity()).setup();
		MagazineActivity mag = first.get();
		AdapterView<?> covers = mag.findViewById(R.id.main_issues);
		assertTrue(Host.idleUntil(() -> covers.getChildCount() > 1, 30000));
		// One slot per download dialog: slot 0 is filled by openDialog, slot 1 by the paid issue's
		// login activity below.
		Intent[] login = new Intent[2];
		DownloadDlgActivity free = FullIssueDownloadTest.openDialog(mag, 0, login);
		// Tapping the second cover starts a login activity instead of a download dialog; the paid
		// dialog only follows a successful login.
		covers.performItemClick(covers.getChildAt(1), 1, 0);
		Activity la = Host.start(login[1] = nextActivity());
		assertTrue(Host.idleUntil(() -> la.findViewById(R.id.loginFormLayout).getVisibility() == View.VISIBLE, 10000));
		((EditText) la.findViewById(R.id.loginText)).setText("anna");
		((EditText) la.findViewById(R.id.pwdText)).setText("secret");
		la.findViewById(R.id.authButton).performClick();
		DownloadDlgActivity paid = Host.start(nextActivity());
		// The download button of the paid dialog is enabled only after some time, so the test
		// polls for it.
		assertTrue(Host.idleUntil(paid.findViewById(R.id.dl_dlg_download_btn)::isEnabled, 20000));

		// the last file of 2001 is held back, so 2001 keeps loading while 2002 is asked for
		ContentServer.held = "/2001/p3.pdf";
		free.findViewById(R.id.dl_dlg_download_btn).performClick();
		shadowOf(mag).receiveResult(login[0], Activity.RESULT_CANCELED, null);
		// Two of 2001's three pages are stored while the third is held, which proves 2001 is
		// mid-download at the next click.
		assertTrue(Host.idleUntil(() -> count("fullissuepages", 2001) == 2, 20000));
		paid.findViewById(R.id.dl_dlg_download_btn).performClick();
		shadowOf(mag).receiveResult(login[1], Activity.RESULT_CANCELED, null);
		assertTrue(Host.idleUntil(() -> count("fullissuequeue", 2002) == 1, 20000));
		Host.idleFor(1500);
		// After 1.5 s of idling, 2002 has still stored no page, so it really waits behind 2001
		// rather than loading alongside it.
		assertEquals(0, count("fullissuepages", 2002));
		// Neither issue is complete yet; the 0 counts over every issue.
		assertEquals(0, count("fullissues", 0));
		first.pause().stop().destroy();

		// next start: both resume, 2002 after 2001
		ContentServer.held = null;
		MagazineActivity again = Robolectric.buildActivity(MagazineActivity.class, new Intent()).setup().get();
		assertTrue(Host.idleUntil(() -> count("fullissues", 0) == 2, 30000));
		assertEquals(0, count("fullissuequeue", 0));
		assertEquals(3, count("fullissuepages", 2002));
		Host.idleFor(200);
		AdapterView<?> list = again.findViewById(R.id.main_issues);
		// Both covers have three stored pages, so each stands at page 3 and has left indicator
		// mode.
		for (int i = 0; i < 2; i++) {
			IssueView cover = (IssueView) list.getChildAt(i);
			assertEquals(3, cover.getCurrentPage());
			assertFalse(cover.isIndicatorMode());
		}
	}
}
