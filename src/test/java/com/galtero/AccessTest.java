package com.galtero;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.downloader.AuthorizationDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/** Access: the free sample opens the download dialog, the paid one the form, its preview and the preview's thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

	private static void enter(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.loginText)).setText(name);
		((EditText) login.findViewById(R.id.pwdText)).setText(password);
		login.findViewById(R.id.authButton).performClick();
	}

	private static View form(Activity login) {
		View form = login.findViewById(R.id.loginFormLayout);
		assertTrue(Host.idleUntil(() -> form.getVisibility() == View.VISIBLE, 10000));
		return form;
	}

	@Test
	public void access() throws Exception {
		Activity list = ReadingTest.issueList();
		ReadingTest.dialog(list, 2001).finish();

		Activity login = ReadingTest.tapCover(list, 2002);
		View form = form(login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.subscribeOnlineButton).getVisibility());
		enter(login, "anna", " ");
		assertEquals(View.VISIBLE, form.getVisibility());
		enter(login, "anna", "secret");
		assertEquals(View.INVISIBLE, form.getVisibility());
		form(login);
		assertFalse(login.isFinishing());

		login.findViewById(R.id.previewButton).performClick();
		Activity reader = ReadingTest.started(PageActivity.class);
		assertEquals(2, ReadingTest.pages(reader).getAdapter().getCount());
		ReadingTest.started(InterstitialActivity.class).finish();

		// In a preview only the preview pages open from the thumbnails
		Activity thumbs = ReadingTest.thumbs(reader);
		ReadingTest.tapThumb(thumbs, 2, 3103);
		assertEquals("Page is unreachable", ShadowToast.getTextOfLatestToast());
		ReadingTest.tapThumb(thumbs, 0, 3101);
		assertEquals(0, ReadingTest.started(PageActivity.class).getIntent().getIntExtra("pageNum", -1));

		ContentServer.grantLogin(2002, "anna", "secret");
		login = ReadingTest.tapCover(list, 2002);
		form(login);
		enter(login, "anna", "secret");
		reader = ReadingTest.viewOnline(ReadingTest.started(DownloadDlgActivity.class));
		assertEquals(3, ReadingTest.pages(reader).getAdapter().getCount());
		ReadingTest.tapThumb(ReadingTest.thumbs(reader), 2, 3103);
		assertEquals(2, ReadingTest.started(PageActivity.class).getIntent().getIntExtra("pageNum", -1));
		ContentServer.stop();
	}

	@Test
	public void credentialsSavedTwiceUnderTheReservedIdAreKept() {
		Host.device();
		GalteRoApplication.getInstance().createDatabase();
		int reserved = AuthorizationDB.CURRENT_MAGAZINE_AUTHDATA;
		AuthorizationDB.fillAuthDB(1001, reserved, "anna", "secret", "");
		AuthorizationDB.fillAuthDB(1001, reserved, "anna", "secret", "");
		assertEquals("anna", AuthorizationDB.checkAuthDBForMagazineAuthData(1001).getLogin());
		AuthorizationDB.fillAuthDB(1001, reserved);
		assertFalse(AuthorizationDB.checkAuthDB(1001, reserved).isAuthorizationRequired());
	}
}
