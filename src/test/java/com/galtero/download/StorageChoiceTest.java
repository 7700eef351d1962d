/*
 * Checks downloads when internal storage is chosen. An issue is downloaded with internal storage
 * chosen, and the SD card is removed while it loads. Every page PDF and the page's media files
 * must end up under the app's files folder, with the media marked persistent. The app's external
 * cache must point into the app's own cache folder.
 */
package com.galtero.download;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ContentServer;

/** With internal storage chosen the issue's files (with media) go to the app's own folder; a missing SD card does not matter. */
@RunWith(RobolectricTestRunner.class)
public class StorageChoiceTest {

	@Test
	public void internalChoiceKeepsFilesInternal() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = FullIssueDownloadTest.startApp(R.id.intlStorageRadioButton);
		// The third argument is true here, unlike the SD-card tests; the media check below depends
		// on it.
		FullIssueDownloadTest.download(mag, 0, true);
		// Removing the card after the download starts must not stop an internal download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(Host.idleUntil(() -> FullIssueDownloadTest.count("fullissues", 2001) == 1, 30000));
		String internal = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		Issue issue = IssueDownload.loadIssueFromDB(2001);
		for (int i = 0; i < issue.getPagesSize(); i++) {
			String f = FileCache.getInstance().checkFile(issue.getPageAt(i).getPagePdfUrl()).getFileName();
			assertTrue(f, f.startsWith(internal) && new File(f).exists());
		}
		// "with media": the page's media files are kept too
		for (String media : new String[] {"/media/2001/song.mp3", "/media/2001/clip.mp4"}) {
			// Media paths are made absolute for issue 2001 before lookup; a null entry, a
			// non-persistent entry or one outside the files folder all fail.
			FileCache.CachedFileInfo fi = FileCache.getInstance().checkFile(Config.formAbsoluteUrl(2001, media));
			assertTrue(media, fi != null && fi.getPersistentCacheFlag() && fi.getFileName().startsWith(internal));
		}
		// This guards the prefix checks above: were the files folder under external storage, they
		// would prove nothing.
		assertFalse(internal.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(GalteRoApplication.getExternalCache().getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
	}
}
