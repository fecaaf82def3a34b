package com.oblezo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodingUtils {

	/**
	 * URL-encodes a query value as UTF-8; a null value becomes an empty string.
	 */
	public static String encode(String value) {
		if (value == null)
			return "";
		try {
			// Form encoding turns a space into "+", not "%20". UTF-8 is supported on every Java
			// platform, so the catch is never reached.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private EncodingUtils() {
	}
}
