/*
 * Checks full-issue downloading end to end, plus one failure case of ParallelDownloader. The first
 * test picks SD storage and downloads issue 2001 from its cover. It then checks the database
 * tables, the file cache and the cover's progress, and finally reads the issue with the server
 * stopped and the network announced down. The second test serves a reply cut short from a raw
 * socket and waits for the downloader's listener. The helpers chain together: startApp yields the
 * issue list, and download goes through openDialog, which relies on nextActivity for each screen
 * started.
 */
package com.galtero.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.DownloadDlgActivity;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.PageActivity;
import com.galtero.StorageSelectionActivity;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.ui.IssueView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ContentServer;

/** Full download of issue 2001 from its cover, then reading it offline. */
@RunWith(RobolectricTestRunner.class)
public class FullIssueDownloadTest {

	@Test
	public void downloadsEveryPageThenOpensOffline() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = startApp(R.id.sdCardRadioButton);
		download(mag, 0, false);
		// The issue counts as done once it has a fullissues row and has left fullissuequeue.
		assertTrue(Host.idleUntil(() -> count("fullissues", 2001) == 1, 30000));
		assertEquals(0, count("fullissuequeue", 2001));
		// every page counted (not one short) and its image, thumbnail and PDF kept in the files folder
		assertEquals(3, count("fullissuepages", 2001));
		Issue issue = IssueDownload.loadIssueFromDB(2001);
		for (int i = 0; i < issue.getPagesSize(); i++)
			for (String url : new String[] {issue.getPageAt(i).getIPhoneImageUrl(), issue.getPageAt(i).getPageThumbUrl(),
					issue.getPageAt(i).getPagePdfUrl()}) {
				FileCache.CachedFileInfo fi = FileCache.getInstance().checkFile(url);
				assertTrue(url, fi.getPersistentCacheFlag() && fi.getFileName().startsWith(GalteRoApplication.getExternalFiles().getPath())
						&& new File(fi.getFileName()).exists());
			}
		// Keywords for offline search were stored; passing 0 counts the whole table.
		assertTrue(count("offline_keywords", 0) > 0);
		// Choosing the SD card put the files folder on external storage.
		assertTrue(GalteRoApplication.getExternalFiles().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		// the cover's progress ran to the last page and ended
		IssueView cover = (IssueView) ((AdapterView<?>) mag.findViewById(R.id.main_issues)).getChildAt(0);
		// The value 3 matches the three pages counted above.
		assertEquals(3, cover.getCurrentPage());
		assertFalse(cover.isIndicatorMode());

		// offline: the cover opens the reader directly, the pages come from the files folder
		ContentServer.stop();
		// Only the broadcast announces the loss; the active network in the ConnectivityManager
		// shadow is not changed here.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.DISCONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		Host.idleFor(200);
		AdapterView<?> list = mag.findViewById(R.id.main_issues);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent read = nextActivity();
		assertEquals(PageActivity.class.getName(), read.getComponent().getClassName());
		PageActivity page = Host.start(read);
		// After three seconds, the reader must still be open with no dialog showing.
		Host.idleFor(3000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(page.isFinishing());
		assertTrue(d == null || !d.isShowing());
	}

	@Test
	public void aFileCutShortIsReportedAsAnError() throws Exception {
		Host.device();
		GalteRoApplication.getInstance().createDatabase();
		// Port 0 takes any free port, a backlog of 1 is enough for the single request, and the
		// loopback address keeps the socket local.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// The request is read once and ignored. The reply promises 10000 bytes but
					// sends 4000, and the socket is closed on leaving the try block.
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n".getBytes());
					s.getOutputStream().write(new byte[4000]);
				} catch (Exception e) {
				}
			}).start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
			String[] result = new String[1];
			// The downloader is shared, so the listener keeps only callbacks for this URL; the
			// one-element array carries the outcome to the wait.
			ParallelDownloader.getInstance().addListener(new IOnDownloadCompleteListener() {
				public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
					if (url.equals(dsi.url))
						result[0] = "complete with " + dsi.local;
				}

				public void onErrorDownloadListener(DownloadStreamInfo dsi) {
					if (url.equals(dsi.url))
						result[0] = "error";
				}

				public void onNoSDCardListener() {
				}
			});
			ParallelDownloader.getInstance().download(url, true, 2001);
			assertTrue(Host.idleUntil(() -> result[0] != null, 20000));
			// The cut-short body must end in an error, not a completed download.
			assertEquals("error", result[0]);
		}
	}

	/**
	 * Clicks the given storage radio button, continues, and waits for at least two covers in the
	 * issue list.
	 */
	static MagazineActivity startApp(int storage) {
		Activity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		s.findViewById(storage).performClick();
		s.findViewById(R.id.storageSelectionContinue).performClick();
		MagazineActivity mag = Host.start(nextActivity());
		AdapterView<?> list = mag.findViewById(R.id.main_issues);
		assertTrue(Host.idleUntil(() -> list.getChildCount() > 1, 30000));
		return mag;
	}

	/** Taps cover i, passes the free issue's login, ticks "with media" if asked and taps Download. */
	static Intent download(MagazineActivity mag, int i, boolean withMedia) {
		Intent[] login = new Intent[1];
		DownloadDlgActivity dlg = openDialog(mag, i, login);
		View b = dlg.findViewById(R.id.dl_dlg_download_btn);
		if (withMedia)
			dlg.findViewById(R.id.dl_dlg_media_check).performClick();
		b.performClick();
		// Hands the login Intent back to the issue list as cancelled, as if the login screen
		// closed after the download began.
		shadowOf(mag).receiveResult(login[0], Activity.RESULT_CANCELED, null);
		return login[0];
	}

	/** Taps cover i, passes its login and waits for the download dialog's issue. */
	static DownloadDlgActivity openDialog(MagazineActivity mag, int i, Intent[] login) {
		AdapterView<?> list = mag.findViewById(R.id.main_issues);
		list.performItemClick(list.getChildAt(i), i, 0);
		// The login screen comes first, and its Intent is kept for download to hand back; the
		// download dialog follows.
		Host.start(login[0] = nextActivity());
		DownloadDlgActivity dlg = Host.start(nextActivity());
		// The download button is waited on until enabled, up to 20 seconds, before the dialog is
		// returned.
		assertTrue(Host.idleUntil(dlg.findViewById(R.id.dl_dlg_download_btn)::isEnabled, 20000));
		return dlg;
	}

	/** The next activity of this app the app starts (a browser Intent for the news is passed over). */
	static Intent nextActivity() {
		Intent[] next = new Intent[1];
		// Polls until a started Intent with a component arrives, dropping Intents without one.
		assertTrue(Host.idleUntil(() -> (next[0] = Host.nextStarted()) != null && next[0].getComponent() != null, 20000));
		return next[0];
	}

	/** Rows of a table for an issue (0: all rows). */
	static int count(String table, int issueId) {
		// An issueId of 0 drops the where clause and passes no arguments; otherwise the id is
		// bound as a string.
		Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().rawQuery("select count(*) from " + table
				+ (issueId == 0 ? "" : " where issue_id=?"), issueId == 0 ? null : new String[] {"" + issueId});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
