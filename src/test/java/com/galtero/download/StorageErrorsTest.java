/*
 * Checks a full files folder, both when a download is asked for and while it runs. A warning with
 * the free space is shown first. When the user downloads anyway, the first file does not fit, the
 * dialog closes, and the magazine screen hands over to NoSDCardActivity with the
 * insufficient-storage text. No issue is stored.
 */
package com.galtero.download;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.DownloadDlgActivity;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.NoSDCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.ContentServer;

/** Storage full when the download is asked for and while it runs. */
@RunWith(RobolectricTestRunner.class)
public class StorageErrorsTest {

	@Test
	public void fullStorageWarnsThenEndsWithExitScreen() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = FullIssueDownloadTest.startApp(R.id.sdCardRadioButton);
		Intent[] login = new Intent[1];
		DownloadDlgActivity dlg = FullIssueDownloadTest.openDialog(mag, 0, login);
		// the files folder's storage fills up
		ShadowStatFs.registerStats(GalteRoApplication.getExternalFiles(), 1000, 0, 0);
		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		// The message is the low-storage resource formatted with two values; the 0f matches the
		// empty folder registered above.
		assertEquals(dlg.getString(R.string.fullissueloader_warning_lowstorage, 4.5f, 0f),
				Shadows.shadowOf(warning).getMessage().toString());
		// The dialog waits for the user's answer instead of closing on the warning.
		assertFalse(dlg.isFinishing());
		// the user downloads anyway: the first file does not fit
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(dlg::isFinishing, 5000));
		// A result code of 0 is Activity.RESULT_CANCELED for the login activity recorded by
		// openDialog.
		Shadows.shadowOf(mag).receiveResult(login[0], 0, null);
		Intent exit = FullIssueDownloadTest.nextActivity();
		assertEquals(NoSDCardActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(mag.isFinishing());
		NoSDCardActivity screen = Host.start(exit);
		// The exit text names insufficient storage, not the missing card, which tells this path
		// apart from the removed-card one.
		assertEquals(screen.getString(R.string.exit_oninsufficientstorage),
				((TextView) screen.findViewById(R.id.noSDText)).getText().toString());
		screen.findViewById(R.id.noSDButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, FullIssueDownloadTest.count("fullissues", 0));
	}
}
