/*
 * Runs the app from StorageSelectionActivity and follows each activity it starts, one screen at a
 * time, until no started Intent names an activity. Each screen gets time on the looper, then a
 * logged screenshot with its texts, and then the queued Intents decide the next screen.
 */
package com.galtero;

import android.app.Activity;
import android.content.Intent;

import com.cydador.landscapearchitectbusiness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ContentServer;

/**
 * The program's start on this machine (README: Start). Starts the stand-in content server, then does what a
 * device does: the launcher activity, the main looper, each activity the app starts with an Intent, and a
 * screenshot (target/screens) with the texts of each screen it reaches; on the storage screen the user taps OK.
 * Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		Host.device();
		Activity activity = Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
		// n numbers the screenshot files so they sort in the order the screens were visited.
		int n = 0;
		while (activity != null) {
			// The start.wait system property overrides how long each screen runs (default 8000
			// ms).
			Host.idleFor(Integer.getInteger("start.wait", 8000));
			System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName()
					+ (activity.isFinishing() ? " (finished)" : "") + "\n"
					+ Host.screenshot(activity, n++ + "-" + activity.getClass().getSimpleName()));
			// Only a storage screen that is still open gets the tap; a finished one is just
			// recorded.
			if (activity instanceof StorageSelectionActivity && !activity.isFinishing()) {
				System.out.println("== the user taps OK");
				activity.findViewById(R.id.storageSelectionContinue).performClick();
			}
			// Started Intents are drained until one names an activity; implicit Intents for other
			// apps are only logged. When none is left, activity stays null and the outer loop
			// ends.
			activity = null;
			for (Intent intent; activity == null && (intent = Host.nextStarted()) != null;) {
				if (intent.getComponent() == null)
					System.out.println("== intent for another app: " + intent);
				else
					activity = Host.start(intent);
			}
		}
		ContentServer.stop();
	}
}
