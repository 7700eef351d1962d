package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import stubserver.ContentServer;

/**
 * What a device does for the app under Robolectric: runs the main looper while the app's own threads
 * work, starts the activities the app asks for, and takes screenshots. Used by the start and the tests.
 */
public class Host {

	/** The device's storage: a mounted SD card, and the free space of this machine's disk for both storages. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File dir : new File[] {Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getFilesDir().getParentFile()}) {
			dir.mkdirs();
			int blocks = (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
			int free = (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
			ShadowStatFs.registerStats(dir, blocks, free, free);
		}
	}

	private static Path data;

	/** The stand-in server on a fresh copy of the sample data, so a test can change the replies. */
	public static Path freshData() throws IOException {
		if (data == null) {
			data = Files.createTempDirectory("addata");
			System.setProperty("stubserver.data", data.toString());
		}
		Path from = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f))
					Files.copy(f, Files.createDirectories(data.resolve(from.relativize(f)).getParent()).resolve(f.getFileName()), REPLACE_EXISTING);
		}
		return data;
	}

	/** A server on the stand-in's port that answers every request with the body the function gives for its query. */
	public static HttpServer serve(Function<String, String> reply) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ContentServer.PORT), 0);
		server.createContext("/", ex -> {
			byte[] body = reply.apply(ex.getRequestURI().getQuery()).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idleFor(long millis) {
		idleUntil(() -> false, millis);
	}

	/** The next Intent the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity an Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a PNG of the activity's window to target/screens/NAME.png and returns the texts it shows. */
	public static String screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
