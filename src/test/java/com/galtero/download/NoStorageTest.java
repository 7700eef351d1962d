/*
 * Checks what happens when the SD card is lost during a download. The app runs against the stub
 * content server with the SD card chosen, the first issue's download starts, and then external
 * storage is marked removed. The magazine screen must finish and hand over to NoSDCardActivity,
 * which shows the no-card text and closes on its button.
 */
package com.galtero.download;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.NoSDCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ContentServer;

/** The chosen SD card is gone when the download starts: the exit screen with the no-card text. */
@RunWith(RobolectricTestRunner.class)
public class NoStorageTest {

	@Test
	public void missingCardEndsWithExitScreen() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = FullIssueDownloadTest.startApp(R.id.sdCardRadioButton);
		FullIssueDownloadTest.download(mag, 0, false);
		// The card is removed only after the download was asked for, so the running download meets
		// the missing card, not the storage choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Intent exit = FullIssueDownloadTest.nextActivity();
		assertEquals(NoSDCardActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(mag.isFinishing());
		NoSDCardActivity screen = Host.start(exit);
		assertEquals(screen.getString(R.string.nosdcard_text), ((TextView) screen.findViewById(R.id.noSDText)).getText().toString());
		screen.findViewById(R.id.noSDButton).performClick();
		assertTrue(screen.isFinishing());
		// The 0 is used as a count over every issue: no issue may have been stored.
		assertEquals(0, FullIssueDownloadTest.count("fullissues", 0));
	}
}
