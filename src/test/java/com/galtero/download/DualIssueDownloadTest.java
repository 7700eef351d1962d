package com.galtero.download;

import static com.galtero.download.FullIssueDownloadTest.count;
import static org.junit.Assert.*;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** Full download of issue 2001 with a landscape twin 2003, whose interstitial image cannot be had. */
@RunWith(RobolectricTestRunner.class)
public class DualIssueDownloadTest {

	@Test
	public void aDualIssueWithAFailedInterstitialIsDownloaded() throws Exception {
		Path data = Host.freshData();
		Path magazine = data.resolve("magazine.xml");
		String xml = Files.readString(magazine);
		String entry = xml.substring(xml.indexOf("<issue issue_id=\"2001\""), xml.indexOf("/>", xml.indexOf("issue_id=\"2001\"")));
		Files.writeString(magazine, xml.replace(entry + "/>", entry + "><orientation name=\"portrait\" issue_id=\"2001\"/>"
				+ "<orientation name=\"landscape\" issue_id=\"2003\"/></issue>"
				+ entry.replace("2001", "2003").replace("order_index=\"1\"", "order_index=\"3\"") + "/>"));
		Files.writeString(data.resolve("2003.xml"), Files.readString(data.resolve("2001.xml")).replace("2001", "2003")
				.replace("id=\"300", "id=\"330").replace("id=\"3901\"", "id=\"3931\"").replace("{H}/2003/ad.png", "http://127.0.0.1:1/ad.png"));
		Files.createDirectories(data.resolve("files/2003"));
		try (Stream<Path> files = Files.list(data.resolve("files/2001"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve("files/2003").resolve(f.getFileName()));
		}
		ContentServer.start();
		Host.device();
		FullIssueDownloadTest.download(FullIssueDownloadTest.startApp(R.id.sdCardRadioButton), 0, false);
		assertTrue(Host.idleUntil(() -> count("fullissues", 2001) == 1, 30000));
		assertEquals(6, count("fullissuepages", 2001) + count("fullissuepages", 2003));
		ContentServer.stop();
	}
}
