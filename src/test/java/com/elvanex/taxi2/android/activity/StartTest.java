/*
 * Checks the splash's start-up work: it finishes at once, both city database files exist, the geo
 * sync service is the first service started, and the activity it opens is the order form with its
 * button visible.
 */
package com.elvanex.taxi2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.service.UpdateGeoDataService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher makes the databases ready, starts the sync and opens the main screen
 * (on a tablet the tablet screen: TabletTest).
 */
public class StartTest extends AppTestCase {

	/**
	 * The checks read queues filled during setupActivity; getNextStartedService removes the first
	 * service intent, so a second call would see the next one.
	 */
	private Intent launch() {
		final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.isFinishing());
		// One database file per city, named city_1.data and city_2.data.
		assertTrue(app().getDatabasePath("city_1.data").exists());
		assertTrue(app().getDatabasePath("city_2.data").exists());
		assertEquals(UpdateGeoDataService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashLeadsToTheOrderForm() {
		final Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_order).getVisibility());
	}
}
