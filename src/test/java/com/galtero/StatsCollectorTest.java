/*
 * Checks the statistics events the app sends as form-encoded POST bodies. The first test walks the
 * real screens to read free issue 2001 online, then reads the events ContentServer received. The
 * second calls StatsCollector directly against a local HttpServer listening on the port of
 * STATS_COLLECTOR_URL, switching the shadowed network down and up with setNetwork. Events are
 * recognised by their leading e= parameter through find.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.StatsCollector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ContentServer;

/** Events the app reports are POSTed to the statistics collector. */
@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {

	/** Free issue 2001 read online: the page view and a tap on the cover's web link reach the collector. */
	@Test
	public void pageViewAndLinkClickReachTheCollector() throws Exception {
		ContentServer.start();
		ContentServer.reset();
		try {
			Host.device();
			// The storage choice is confirmed with Continue, and the issue list's Intent is then
			// taken from Host.
			Robolectric.buildActivity(StorageSelectionActivity.class).setup().get()
					.findViewById(R.id.storageSelectionContinue).performClick();
			Host.idleFor(200);
			MagazineActivity magazine = Host.start(Host.nextStarted());
			AdapterView<?> list = magazine.findViewById(R.id.main_issues);
			// Waits until at least two covers are laid out before tapping the first.
			assertTrue(Host.idleUntil(() -> list.getChildCount() > 1, 15000));
			View cover = list.getChildAt(0);
			list.performItemClick(cover, list.getPositionForView(cover), 0);
			// The login screen is started and passed. The download dialog is started later, so its
			// Intent is polled for.
			Host.start(Host.nextStarted());
			Intent[] next = new Intent[1];
			// The one-element array carries the Intent out of the lambda, which can only capture
			// effectively final locals.
			assertTrue(Host.idleUntil(() -> (next[0] = Host.nextStarted()) != null, 15000));
			Activity dialog = Host.start(next[0]);
			View viewOnline = dialog.findViewById(R.id.dl_dlg_view_online_btn);
			// The button is waited on until enabled before it is clicked.
			assertTrue(Host.idleUntil(viewOnline::isEnabled, 15000));
			viewOnline.performClick();
			Activity page = Host.start(Host.nextStarted());
			// Opening the page also starts the help screen. It is closed, and its result is handed
			// back to the page as the system would on return.
			Intent help = Host.nextStarted();
			Host.start(help).findViewById(R.id.help_close).performClick();
			shadowOf(page).receiveResult(help, Activity.RESULT_OK, null);
			assertTrue(Host.idleUntil(() -> ContentServer.events().toString().contains("e=21&"), 15000));
			String view = find(ContentServer.events(), "e=21&");
			// The page view names issue 2001 and carries the other fields in this order.
			assertTrue(view, view.contains("&m18=2001&") && view.contains("&m22=3001&m7[]=42&m11[]=cover&m13=1&m17=0"));

			// the web link on the cover: page rect 50,100-550,200 of 600x800, shown at scale 320/600 below a 21 px margin
			View gallery = page.findViewById(R.id.page_gallery);
			// A tap at (160,100) maps to x = 160 × 600/320 = 300 and y = (100 − 21) × 600/320 ≈
			// 148, which falls inside the link rect 50..550 by 100..200.
			long t = SystemClock.uptimeMillis();
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 100, 0));
			assertTrue(Host.idleUntil(() -> ContentServer.events().toString().contains("e=7&"), 10000));
			// The extra half second would let a duplicate click event arrive, which the count
			// below rules out.
			Host.idleFor(500);
			String click = find(ContentServer.events(), "e=7&");
			assertEquals(1, ContentServer.events().stream().filter(e -> e.startsWith("e=7&")).count());
			assertTrue(click, click.contains("&m18=2001&") && click.endsWith(
					"&m22=3001&m20=11&m14=page&m12=http%3A%2F%2F127.0.0.1%3A8765%2Fweb%2Facme.html&m6=42"));
		} finally {
			ContentServer.stop();
		}
	}

	/** The query per event, nothing sent while offline, and a failed send tried at most 5 times. */
	@Test
	public void sendRules() throws Exception {
		// A CopyOnWriteArrayList is used because the server's handler threads add to it while the
		// test thread reads.
		List<String> posts = new CopyOnWriteArrayList<>();
		HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1",
				new URL(RuntimeEnvironment.getApplication().getString(R.string.STATS_COLLECTOR_URL)).getPort()), 0);
		collector.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes());
			posts.add(body);
			// Any body carrying m12=p%3A9, the jump to p:9, gets 500 so its sends fail and are
			// retried; all other bodies get 200.
			ex.sendResponseHeaders(body.contains("m12=p%3A9") ? 500 : 200, -1);
			ex.close();
		});
		collector.start();
		try {
			StatsCollector stats = StatsCollector.getInstance();
			ConnectivityMon.getInstance().shutdown(); // may follow the other test's application
			setNetwork(false);
			stats.reportPageLinkClick(1, StatsCollector.EVENTSOURCE_MENU, 3001);
			Host.idleFor(300);
			// While offline, the sender thread must end up parked in WAITING before the network
			// comes back.
			assertTrue(Host.idleUntil(() -> stats.getState() == Thread.State.WAITING, 5000));
			setNetwork(true);

			stats.reportPageLinkClick(9, StatsCollector.EVENTSOURCE_PAGE, 3002);
			// The reader id is set after the jump is reported and before the remove, which must
			// end with it as uniqueness.
			stats.setUniquenessToReaderId("4711");
			stats.reportIssueRemove(5, 7, 2001);
			// Waits for the remove event; the extra 300 ms lets any late post arrive before posts
			// are counted.
			assertTrue(Host.idleUntil(() -> find(posts, "e=16&") != null, 20000));
			Host.idleFor(300);
			List<String> jumps = posts.stream().filter(e -> e.startsWith("e=20&")).collect(Collectors.toList());
			assertEquals(5, jumps.size()); // the offline jump is dropped, the failing one tried 5 times
			for (String jump : jumps)
				assertTrue(jump, jump.endsWith("&m22=3002&m14=page&m12=p%3A9"));
			String remove = find(posts, "e=16&");
			assertTrue(remove, remove.startsWith("e=16&m1=5&m2=7&m4=") && remove.contains("&m18=2001&m31=")
					&& remove.endsWith("&uniqueness=4711"));
			assertEquals(1, posts.stream().filter(e -> e.startsWith("e=16&")).count());
			assertFalse(remove, remove.contains("m29="));
		} finally {
			collector.stop(0);
		}
	}

	/**
	 * Returns the first body starting with prefix, or null, so it can serve as the condition
	 * inside idleUntil.
	 */
	private static String find(List<String> events, String prefix) {
		for (String e : events)
			if (e.startsWith(prefix))
				return e;
		return null;
	}

	/** The device's network goes down or up, as the system announces it. */
	private static void setNetwork(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		// The shadow NetworkInfo marks Wi-Fi as connected or disconnected in both its detailed and
		// its plain state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The active network is set first, so code that reads ConnectivityManager after the
		// broadcast sees the same state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		ConnectivityMon.getInstance();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		Host.idleFor(100);
		// Idling lets the broadcast be delivered; the monitor must then report the new state.
		assertEquals(up, ConnectivityMon.getInstance().isConnected());
	}
}
