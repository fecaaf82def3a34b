package com.parse;

/** Parse keeps its statics across the Robolectric tests of one JVM; each app test resets them. */
public final class ParseReset {

	/** The offline queue is dropped first: under Robolectric it has no connectivity notifier to stop. */
	public static void destroy() {
		Parse.eventuallyQueue = null;
		Parse.destroy();
	}

	private ParseReset() {
	}
}
