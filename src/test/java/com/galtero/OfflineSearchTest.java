/*
 * Logs into paid issue 2002, downloads it in full, then reopens it. The cover interstitial must
 * appear only on the first opening. With the network switched off, search must then answer from
 * the keywords the download stored. Everything runs on SearchTest's static device, so start must
 * come first to set list. Each next or expect call consumes the app's queued Intents in order and
 * overwrites started.
 */
package com.galtero;

import static com.galtero.SearchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.ConnectivityMon;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ContentServer;

/**
 * On a downloaded issue: the cover interstitial of downloaded issue 2002 comes only once, and without
 * a connection the search answers from the keywords the full download stored: whole words, any case, in all,
 * any and phrase mode.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSearchTest {

	@Test
	public void downloadedIssueCoverInterstitialOnceAndOfflineSearch() throws Exception {
		start();
		ContentServer.grantLogin(2002, "reader", "secret");
		tapCover(2002);
		LoginActivity login = next(LoginActivity.class, 10000);
		// The login Intent is saved here because the next expect overwrites started. Once the
		// download has begun, it is handed back to the list as cancelled.
		Intent loginIntent = started;
		EditText name = login.findViewById(R.id.loginText);
		assertTrue(Host.idleUntil(() -> name.isShown(), 20000));
		name.setText("reader");
		((EditText) login.findViewById(R.id.pwdText)).setText("secret");
		login.findViewById(R.id.authButton).performClick();
		DownloadDlgActivity dlg = next(DownloadDlgActivity.class, 20000);
		View download = dlg.findViewById(R.id.dl_dlg_download_btn);
		assertTrue(Host.idleUntil(download::isEnabled, 20000));
		download.performClick();
		// The dialog closes as soon as download is tapped, while the download carries on in the
		// background; hence the long poll on isAlreadyLoaded.
		assertTrue(dlg.isFinishing());
		shadowOf(list).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		assertTrue("full download", Host.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(2002), 90000));

		tapCover(2002);
		PageActivity page = next(PageActivity.class, 10000);
		// The help screen may or may not come, so a null here is allowed.
		Intent help = expect(HelpActivity.class, 5000);
		if (help != null)
			finish(page, help);
		Intent cover = expect(InterstitialActivity.class, 20000);
		assertNotNull("the cover interstitial of the downloaded issue", cover);
		assertEquals(0, cover.getIntExtra(InterstitialActivity.EXTRAS_KEY_PAGEINDEX, -1));
		finish(page, cover);
		// Any further interstitials queued during opening must also point at the cover, index 0.
		// The loop drains them until none arrives within 3 seconds.
		for (Intent more; (more = expect(InterstitialActivity.class, 3000)) != null;)
			assertEquals(0, more.getIntExtra(InterstitialActivity.EXTRAS_KEY_PAGEINDEX, -1));
		// Leaving and reopening the downloaded issue must not bring the cover interstitial back.
		page.onBackPressed();
		tapCover(2002);
		page = next(PageActivity.class, 10000);
		assertNull("only once for a downloaded issue", expect(InterstitialActivity.class, 8000));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a disconnected Wi-Fi NetworkInfo. Setting it as the active network and
		// broadcasting the connectivity change lets ConnectivityMon see the device as offline.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(off);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		// Lets the main looper deliver the broadcast before the state is read.
		Host.idleFor(500);
		assertFalse(ConnectivityMon.getInstance().isConnected());

		SearchActivity search = menu(page, R.id.mi_search, SearchActivity.class);
		ListView results = search.findViewById(R.id.search_result);
		String p1 = "Summer 2012|Summer garden issue: ponds, shade and herbs";
		String p2 = "Summer 2012|Ponds: a small pond with water lilies brings frogs to the garden";
		String p3 = "Summer 2012|Herbs in shade: mint and parsley grow well where roses will not";
		// Area 0 is this issue and area 1 is all issues. Mode 0 needs all words, mode 1 any word,
		// and mode 2 the exact phrase. For example, "Pond GARDEN" in mode 0 matches only p2,
		// because p1 has "ponds," but no whole word "pond".
		search(search, "Pond GARDEN", 0, 0);
		assertEquals("all words, whole and in any case ('ponds,' is no 'pond')", List.of(p2), rows(results));
		search(search, "frogs mint", 0, 1);
		assertEquals(List.of(p2, p3), rows(results));
		search(search, "herbs", 1, 0);
		assertEquals("all issues: the downloaded one", List.of(p1, p3), rows(results));
		search(search, "roses will not", 0, 2);
		assertEquals(List.of(p3), rows(results));
		// Phrase mode keeps word order, so "will roses" misses p3 even though both words occur in
		// it.
		search(search, "will roses", 0, 2);
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchNoResultsFound).getVisibility());
		assertEquals(0, results.getChildCount());
		ContentServer.stop();
	}
}
