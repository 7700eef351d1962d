/*
 * Two Robolectric tests of DownloadDlgActivity for issue 2001. The first checks the contents list,
 * the texts shown and the cover image, then checks that Download records the issue and the media
 * choice in LocalPreferences and finishes the dialog. The second deletes the cached cover file
 * before the dialog is read.
 */
package com.galtero;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssueCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ContentServer;

/** The download dialog: cover, name, contents; Download stores the choice and closes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

	@Test
	public void downloadDialog() throws Exception {
		Activity dialog = ReadingTest.dialog(ReadingTest.issueList(), 2001);
		ListView contents = dialog.findViewById(R.id.dl_dlg_contents);
		assertTrue(Host.idleUntil(() -> contents.getAdapter() != null, 10000));
		assertEquals(3, contents.getAdapter().getCount());
		// screenshot returns the visible texts one per line; (?s) lets .* cross newlines, so the
		// issue name must be the first text and the article line may come anywhere after it.
		assertTrue(Host.idleUntil(() -> Host.screenshot(dialog, "download-dialog")
				.matches("(?s)Spring 2012\n.*Garden benches - A. Gardener.*"), 5000));
		assertNotNull(((ImageView) dialog.findViewById(R.id.dl_dlg_thumb)).getDrawable());

		((CheckBox) dialog.findViewById(R.id.dl_dlg_media_check)).setChecked(true);
		dialog.findViewById(R.id.dl_dlg_download_btn).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(2001, LocalPreferences.getInstance().getDownloadIssueId());
		assertTrue(LocalPreferences.getInstance().getDownloadIssueWithMedia());
		ContentServer.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadDialogOpensWithoutItsCoverFile() throws Exception {
		Activity login = ReadingTest.tapCover(ReadingTest.issueList(), 2001);
		// For this issue the login screen finishes by itself, leaving the dialog it started in the
		// queue.
		assertTrue(Host.idleUntil(login::isFinishing, 10000));
		File cover = new File(IssueCache.getInstance().get(2001).getCover());
		// The cover path comes from IssueCache; a missing file is expected to leave the thumbnail
		// without a drawable.
		assertTrue(cover.delete());
		Activity dialog = ReadingTest.started(DownloadDlgActivity.class);
		assertNull(((ImageView) dialog.findViewById(R.id.dl_dlg_thumb)).getDrawable());
		ContentServer.stop();
	}
}
