package com.parse;

/** Parse keeps its statics across the Robolectric tests of one JVM; each app test resets them. */
public final class ParseReset {

	public static void destroy() {
		Parse.destroy();
	}

	private ParseReset() {
	}
}
