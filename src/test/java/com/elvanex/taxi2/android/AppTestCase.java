package com.elvanex.taxi2.android;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A test of the app as it starts: Robolectric creates Taxi2App for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Taxi2App app() {
		return (Taxi2App) RuntimeEnvironment.getApplication();
	}

	@After
	public void resetParse() {
		// Parse keeps its setup in static state. Clearing it after each test lets the next test's
		// app set it up again.
		ParseReset.destroy();
	}
}
