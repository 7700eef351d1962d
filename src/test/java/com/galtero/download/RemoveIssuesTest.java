package com.galtero.download;

import static com.galtero.download.FullIssueDownloadTest.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.GalteRoApplication;
import com.galtero.Host;
import com.galtero.MagazineActivity;
import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.IssueCache;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** A downloaded issue is listed under Edit and removed with its files and rows; the list covers stay. */
@RunWith(RobolectricTestRunner.class)
public class RemoveIssuesTest {

	@Test
	public void removesTickedIssueWithFilesAndRows() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = FullIssueDownloadTest.startApp(R.id.sdCardRadioButton);
		FullIssueDownloadTest.download(mag, 0, false);
		assertTrue(Host.idleUntil(() -> count("fullissues", 2001) == 1, 30000));
		Issue issue = IssueDownload.loadIssueFromDB(2001);
		List<String> files = new ArrayList<>();
		for (int i = 0; i < issue.getPagesSize(); i++)
			for (String url : new String[] {issue.getPageAt(i).getIPhoneImageUrl(), issue.getPageAt(i).getPageThumbUrl(),
					issue.getPageAt(i).getPagePdfUrl()})
				files.add(FileCache.getInstance().checkFile(url).getFileName());
		// an HTML link's file, kept in a folder of its page
		File html = new File(GalteRoApplication.getExternalFiles(), "html3003/overlay.html");
		assertTrue(html.exists());
		files.add(html.getPath());
		String cover = IssueCache.getInstance().get(2001).getCover();
		assertTrue(count("offline", 0) > 0 && count("offline_keywords", 0) > 0);

		shadowOf(mag).clickMenuItem(0);
		Intent edit = FullIssueDownloadTest.nextActivity();
		assertEquals(RemoveIssuesActivity.class.getName(), edit.getComponent().getClassName());
		RemoveIssuesActivity remove = Host.start(edit);
		ListView list = remove.findViewById(R.id.removeIssuesListView);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 10000));
		View row = list.getChildAt(0);
		assertEquals("Spring 2012", ((TextView) row.findViewById(R.id.issueName)).getText().toString());
		assertEquals("3 pages", ((TextView) row.findViewById(R.id.numPages)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.coverThumb)).getDrawable());
		((CheckBox) row.findViewById(R.id.deleteMark)).setChecked(true);
		remove.findViewById(R.id.removeIssuesButton).performClick();
		assertTrue(Host.idleUntil(remove::isFinishing, 10000));

		for (String table : new String[] {"fullissues", "fullissuepages", "fullissuequeue"})
			assertEquals(table, 0, count(table, 2001));
		assertEquals(0, count("offline", 0) + count("offline_keywords", 0));
		for (String f : files)
			assertFalse(f, new File(f).exists());
		assertEquals(0, count("newcache where persist=1 and issueid=2001", 0));
		assertTrue(new File(cover).exists());
		assertFalse(IssueCache.getInstance().get(2001).isDownloaded());
	}

	@Test
	public void aTickSurvivesARebindOfItsRow() throws Exception {
		ContentServer.start();
		Host.device();
		MagazineActivity mag = FullIssueDownloadTest.startApp(R.id.sdCardRadioButton);
		FullIssueDownloadTest.download(mag, 0, false);
		assertTrue(Host.idleUntil(() -> count("fullissues", 2001) == 1, 30000));
		shadowOf(mag).clickMenuItem(0);
		RemoveIssuesActivity remove = Host.start(FullIssueDownloadTest.nextActivity());
		ListView list = remove.findViewById(R.id.removeIssuesListView);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 10000));
		View row = list.getChildAt(0);
		((CheckBox) row.findViewById(R.id.deleteMark)).setChecked(true);
		list.getAdapter().getView(0, row, list);
		assertTrue("ticked after rebind", ((CheckBox) row.findViewById(R.id.deleteMark)).isChecked());
		remove.findViewById(R.id.removeIssuesButton).performClick();
		assertTrue(Host.idleUntil(remove::isFinishing, 10000));
		assertEquals(0, count("fullissues", 2001));
	}
}
