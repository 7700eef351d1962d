/*
 * Drives the app through Robolectric against a local ContentServer that reads a temporary copy of
 * the sample data. Before each test, the original magazine.xml is restored, the server is started,
 * and the issue list is opened by way of the storage screen. Tests swap the served XML with serve
 * and let scheduled reloads run by advancing the downloader's looper clock with refresh. They read
 * the result either from the list adapter (names) or straight from the issuelist table (rows). The
 * magazine controller field is shared by open and exit, so exit both ends a test's activity and,
 * as the @After method, cleans up whatever is left.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.structure.Issue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.ContentServer;

/** Start-up and storage choice, issue list and refresh, title filter, magazine news. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The news page URL the app is expected to start, compared against each started Intent's data
	 * string.
	 */
	private static final String NEWS = "http://127.0.0.1:8765/web/news.html";
	/**
	 * Temporary copy of stubs/data. It is static and filled only while null, so later tests reuse
	 * it while serve keeps rewriting its magazine.xml.
	 */
	private static Path data;
	/**
	 * Set by open and cleared by exit, so exit does nothing when no issue list is open.
	 */
	private ActivityController<MagazineActivity> magazine;

	@Test
	public void storageChoiceIsStoredAndRemembered() throws Exception {
		// ShadowStatFs counts 4096-byte blocks. The 2560 available blocks make 10 MiB for external
		// storage, shown as "10.00 Mb free", and the 512 blocks for internal storage make 2 MiB,
		// shown padded as " 2.00 Mb free".
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 9000, 2560, 2560);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 9000, 512, 512);
		StorageSelectionActivity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		assertEquals("10.00 Mb free", ((TextView) s.findViewById(R.id.SDStorageSize)).getText().toString());
		assertEquals(" 2.00 Mb free", ((TextView) s.findViewById(R.id.intlStorageSize)).getText().toString());
		RadioButton sd = s.findViewById(R.id.sdCardRadioButton), intl = s.findViewById(R.id.intlStorageRadioButton);
		// Choosing internal storage must clear the SD radio button and, after Continue, make the
		// files folder the internal one.
		intl.performClick();
		assertFalse(sd.isChecked());
		s.findViewById(R.id.storageSelectionContinue).performClick();
		assertTrue(s.isFinishing());
		assertEquals(MagazineActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), GalteRoApplication.getExternalFiles());
		// a later start: the screen is skipped and the issue list opens
		s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		assertTrue(s.isFinishing());
		assertEquals(MagazineActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void issueListLoadsAndRefreshesItself() throws Exception {
		MagazineActivity m = open();
		assertEquals(List.of("Spring 2012", "Summer 2012"), names(m));
		// Each issue's cover has already been fetched to a local file.
		for (int i = 0; i < 2; i++)
			assertTrue(new File(((Issue) adapter(m).getItem(i)).getCover()).isFile());
		serve(xml().replace("Summer 2012", "Autumn 2012"));
		// Five hours stay short of the six-hour reload, so a second of idling must not show the
		// new name. One more hour makes six, and the reload runs.
		refresh(5);
		assertFalse(Host.idleUntil(() -> names(m).contains("Autumn 2012"), 1000));
		refresh(1);
		assertTrue(Host.idleUntil(() -> names(m).contains("Autumn 2012"), 15000));
	}

	@Test
	public void aFailedListLoadShowsTheStoredList() throws Exception {
		open();
		exit();
		// the new reply renames an issue, then fails in the second issue after the first row was written
		serve(xml().replace("Spring 2012", "Broken").replace("order_index=\"2\"", "order_index=\"x\""));
		MagazineActivity m = open();
		// Both the list shown and the stored rows keep the earlier names, so the half-read reply
		// left nothing behind, not even the rename of the first issue.
		assertEquals(List.of("Spring 2012", "Summer 2012"), names(m));
		assertEquals(List.of("Spring 2012", "Summer 2012"), rows());
		// the next refresh reads the server again
		serve(xml().replace("Summer 2012", "Autumn 2012"));
		// Six hours reach the reload interval, so the downloader fetches the list again despite
		// the earlier failure.
		refresh(6);
		assertTrue(Host.idleUntil(() -> rows().contains("Autumn 2012"), 15000));
		// the server cannot be reached: the stored list
		exit();
		// With the server down, a fresh start must fall back to the rows written by the last
		// successful reload.
		ContentServer.stop();
		assertEquals(List.of("Spring 2012", "Autumn 2012"), names(open()));
	}

	@Test
	public void aListWithNoIssuesDoesNotStopLaterRefreshes() throws Exception {
		open();
		// Removes every self-closing issue element, leaving a list with no issues. (?s) lets the
		// match span line breaks, and .*? stops at the first />.
		serve(xml().replaceAll("(?s)<issue .*?/>", ""));
		refresh(6);
		// Gives the empty reload time to finish before the next reply is served.
		Host.idleFor(2000);
		serve(xml().replace("Summer 2012", "Autumn 2012"));
		// The next six hours must reload again, showing that the empty list did not stop the
		// timer.
		refresh(6);
		assertTrue(Host.idleUntil(() -> rows().contains("Autumn 2012"), 15000));
	}

	@Test
	public void titleFilterKeepsTypedWordOrder() throws Exception {
		MagazineActivity m = open();
		EditText field = m.findViewById(R.id.search_titles);
		field.requestFocus();
		assertEquals("", field.getText().toString());
		// Matching ignores case, so SUMMER keeps only Summer 2012.
		assertEquals(List.of("Summer 2012"), filter(m, field, "SUMMER"));
		// Runs of spaces split words without producing empty words, and "s" followed by "2012"
		// matches both issues in that order.
		assertEquals(List.of("Spring 2012", "Summer 2012"), filter(m, field, " s  2012"));
		// no match: the text goes back and the list stays
		assertEquals(List.of("Spring 2012", "Summer 2012"), filter(m, field, "2012 spring"));
		assertEquals(" s  2012", field.getText().toString());
		// typed keys filter too
		field.setSelection(2);
		type(field, KeyEvent.KEYCODE_P);
		assertEquals(List.of("Spring 2012"), names(m));
		// X would make "spx", which matches nothing, so the key is dropped and both the text and
		// the list stay as they were.
		type(field, KeyEvent.KEYCODE_X);
		assertEquals(" sp  2012", field.getText().toString());
		assertEquals(List.of("Spring 2012"), names(m));
	}

	/**
	 * Sends a full press, down then up, so the field's key handling runs as for a real key.
	 */
	private static void type(EditText field, int key) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void newsOpensAfterTheListIsBuilt() throws Exception {
		MagazineActivity m = open();
		ShadowActivity a = shadowOf(m);
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		// Waits for the news page to be started once the list is built; the further second of
		// idling then checks that it is not started a second time.
		assertTrue(Host.idleUntil(() -> news(a, started) != null, 5000));
		Host.idleFor(1000);
		ShadowActivity.IntentForResult news = news(a, started);
		assertEquals(1, started.stream().filter(i -> NEWS.equals(i.intent.getDataString())).count());
		assertEquals(Intent.ACTION_VIEW, news.intent.getAction());
		assertEquals(2974, news.requestCode);
		// back from the browser: no news; back from another screen: the news again
		a.receiveResult(news.intent, 0, null);
		Host.idleFor(500);
		// started is cleared so that only Intents started after the browser's return count.
		started.clear();
		assertEquals(null, news(a, started));
		AdapterView<?> list = m.findViewById(R.id.main_issues);
		// Tapping the first cover opens the login screen, and returning from it with result 0 must
		// start the news again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult login = a.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		started.clear();
		a.receiveResult(login.intent, 0, null);
		assertTrue(Host.idleUntil(() -> news(a, started) != null, 5000));
	}

	@Test
	@Config(qualifiers = "large")
	public void newsOpensInTheDeckOnLargeScreens() throws Exception {
		MagazineActivity m = open();
		// On a large screen the news is loaded into the deck's WebView instead, and no browser
		// Intent is started.
		assertTrue(Host.idleUntil(() -> m.getDeck().getVisibility() == View.VISIBLE, 5000));
		WebView web = find(m.getDeck().getContent(), WebView.class);
		assertEquals(NEWS, shadowOf(web).getLastLoadedUrl());
		assertEquals(null, news(shadowOf(m), new ArrayList<>()));
	}

	/**
	 * Depth-first search, starting from v itself, for the first view of the given class; returns
	 * null when there is none.
	 */
	private static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Collects what the app started; returns the first news page among it, or null. */
	private static ShadowActivity.IntentForResult news(ShadowActivity a, List<ShadowActivity.IntentForResult> started) {
		// Drains every Intent started since the last call into started, so Intents seen earlier
		// are still found until the caller clears the list.
		for (ShadowActivity.IntentForResult i; (i = a.getNextStartedActivityForResult()) != null;)
			started.add(i);
		for (ShadowActivity.IntentForResult i : started)
			if (NEWS.equals(i.intent.getDataString()))
				return i;
		return null;
	}

	/** The stand-in server on a copy of the sample data, so a test can change the replies. */
	@Before
	public void server() throws Exception {
		// The copy is made once: files are copied one by one, with their folders recreated under
		// the same relative path.
		if (data == null) {
			data = Files.createTempDirectory("startdata");
			try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
				for (Path f : (Iterable<Path>) files::iterator)
					if (!Files.isDirectory(f))
						Files.copy(f, Files.createDirectories(data.resolve(Paths.get("stubs/data").relativize(f)).getParent())
								.resolve(f.getFileName()));
			}
			// The copy's folder is published as a system property before the server is started
			// below.
			System.setProperty("stubserver.data", data.toString());
		}
		// xml() reads the untouched original under stubs/data, so every test starts from the
		// sample reply whatever the last test served.
		serve(xml());
		ContentServer.start();
		Host.device();
	}

	@After
	public void exit() throws Exception {
		if (magazine != null) {
			// Back is pressed first so the activity runs its own leaving path before the
			// controller takes it through pause, stop and destroy.
			magazine.get().onBackPressed();
			magazine.pause().stop().destroy();
			magazine = null;
		}
	}

	private static String xml() throws Exception {
		return Files.readString(Paths.get("stubs/data/magazine.xml"));
	}

	/**
	 * The reply is written to new.xml in the same folder first, so the atomic move is a rename and
	 * magazine.xml is never seen partly written.
	 */
	private static void serve(String archive) throws Exception {
		// whole at once: the server reads the file for every request
		Files.move(Files.writeString(data.resolve("new.xml"), archive), data.resolve("magazine.xml"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/** Starts the program as the user does and waits for the covers. */
	private MagazineActivity open() throws Exception {
		StorageSelectionActivity s = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		// After a remembered storage choice, the screen finishes by itself and Continue must not
		// be pressed.
		if (!s.isFinishing())
			s.findViewById(R.id.storageSelectionContinue).performClick();
		Intent i;
		// Skips started Intents without a component, such as the news browser Intent, and any
		// other screen, until the issue list's Intent appears.
		do
			i = Host.nextStarted();
		while (i.getComponent() == null || !i.getComponent().getClassName().equals(MagazineActivity.class.getName()));
		magazine = Robolectric.buildActivity(MagazineActivity.class, i).setup();
		MagazineActivity m = magazine.get();
		// The sample data holds two issues; the wait ends when the adapter exists and shows both.
		assertTrue(Host.idleUntil(() -> adapter(m) != null && adapter(m).getCount() == 2, 15000));
		return m;
	}

	/** Lets hours pass for the downloader, which reloads the list ISSUESLISTUPDATETIME (6) hours after its last run. */
	private static void refresh(int hours) {
		// Advances only the downloader's looper clock, so its delayed reload message runs as if
		// the hours had passed.
		shadowOf(IssuesListTimerDownloader.getInstance().getLooper()).idleFor(Duration.ofHours(hours));
	}

	private static Adapter adapter(MagazineActivity m) {
		return ((AdapterView<?>) m.findViewById(R.id.main_issues)).getAdapter();
	}

	private static List<String> names(MagazineActivity m) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < adapter(m).getCount(); i++)
			r.add(((Issue) adapter(m).getItem(i)).getName());
		return r;
	}

	private static List<String> filter(MagazineActivity m, EditText field, String text) {
		// Sets the whole text at once, then Done applies the filter, so the list read afterwards
		// is the filtered one.
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return names(m);
	}

	private static List<String> rows() {
		List<String> r = new ArrayList<>();
		// Reads the stored list directly for mid 1001, sorted by order_index as served.
		try (Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB()
				.rawQuery("select issue_name from issuelist where mid=? order by order_index", new String[] {"1001"})) {
			while (c.moveToNext())
				r.add(c.getString(0));
		}
		return r;
	}
}
