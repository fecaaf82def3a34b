package com.parse;

/** Parse keeps its statics across the Robolectric tests of one JVM; each app test resets them. */
public final class ParseReset {

	/**
	 * As Parse.destroy, but the offline queue is only dropped: under Robolectric it may still be
	 * starting on another thread, without the connectivity notifier its onDestroy stops.
	 */
	public static void destroy() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		// Both plugin holders are reset, so one test's Parse statics don't reach the next.
		ParsePlugins.reset();
	}

	private ParseReset() {
	}
}
