/*
 * Runs the app's start inside Robolectric from the splash to the first real screen. The splash is
 * built, then each service it queued is built and started in turn, and the loop waits for each to
 * stop itself before taking the next. Only after all of them does it build the activity the splash
 * started and idle the main looper. The window of that activity is then walked for its visible
 * texts and drawn into a PNG.
 */
package com.elvanex.taxi2.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvanex.taxi2.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, with Robolectric as the host (README: the start command, servers up): launches
 * SplashActivity, runs the services it starts, follows it to the main screen, prints the texts on
 * that screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// setup() runs create, start, resume and visible, so the splash has queued its service and
		// activity intents by the time get() returns.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent started;
		// getNextStartedService removes one intent per call, so the loop ends once the queue is
		// empty.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The service class is loaded from the intent's component name, so any service the
			// splash names can be built; startCommand gets flags 0 and start id 1.
			final Service service = Robolectric.buildService(
					Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
					.create().startCommand(0, 1).get();
			// At most 600 rounds of 100 ms, about a minute; a service that never stops itself is
			// left running and the loop moves on without failing.
			for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(100);
			}
		}
		// The splash must have started an activity, or started is null here and the next statement
		// throws.
		started = shadowOf(splash).getNextStartedActivity();
		final Activity main = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		// Runs the tasks posted to the main looper, so the screen's queued work is done before its
		// texts are read and it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		final View screen = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		printTexts(screen);
		// The bitmap takes the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png");
	}

	/**
	 * Depth first: a view that is not shown is skipped with its whole subtree, and each shown
	 * TextView with text, buttons and edit fields included, prints on its own line.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
