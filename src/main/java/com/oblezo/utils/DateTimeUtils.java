/*
 * Formats elapsed time as a phrase taken from a caller-supplied array of format strings, using the
 * largest nonzero unit among years, months, days, hours, minutes and seconds. Each unit has three
 * slots: one for a count of 1, one for counts under 5 and one for 5 or more. The divisor set
 * through setMulType says whether the input is in milliseconds, seconds or minutes.
 */
package com.oblezo.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

public final class DateTimeUtils extends DateUtils {
	/**
	 * 1 treats input as seconds and 1000 as milliseconds. The negative MUL_MIN is a flag meaning
	 * minutes, not a divisor.
	 */
	public static final int MUL_SEC = 1;
	public static final int MUL_MIN = -1;
	public static final int MUL_MILISEC = 1000;

	private int diffMultiply = MUL_MILISEC;

	/**
	 * Expected layout: indices 0–2 for seconds, 3–5 minutes, 6–8 hours, 9–11 days, 12–14 months
	 * and 15–17 years.
	 */
	private final String[] mTimestampValues;

	public DateTimeUtils(Context context, String[] values) {
		super();
		mTimestampValues = values;
	}

	public void setMulType(int type) {
		diffMultiply = type;
	}

	public String getTimeDiffStringFromDate(long date) {
		Calendar nowjs = Calendar.getInstance();
		Calendar thenjs = Calendar.getInstance();
		thenjs.setTimeInMillis(date);
		long now = nowjs.getTimeInMillis();
		long then = thenjs.getTimeInMillis();
		// Elapsed milliseconds, which matches the default divisor; a future date gives a negative
		// value.
		then = now - then;
		return getTimeDiffString(then);
	}

	public String getTimeDiffString(long timeDiff) {
		// Example in milliseconds: 7 500 000 gives 7 500 seconds, then 125 minutes, then 2 hours,
		// so index 7 is formatted with 2.
		int seconds = (int) (timeDiff / diffMultiply);
		int minutes = seconds / 60;

		// MUL_MIN: the value is already in minutes
		if (diffMultiply < 0) {
			minutes = (int) timeDiff;
			seconds = 0;
		}
		int hours = minutes / 60;
		int days = hours / 24;
		// A month counts as 30 days and a year as 12 such months, so 360 days already counts as
		// one year.
		int months = days / 30;
		int years = months / 12;

		int arrayLenght = mTimestampValues.length;

		// A unit is used only when the array holds all three of its slots; otherwise the next
		// smaller unit is tried.
		if (years > 0 && arrayLenght > 17) {
			if (years == 1) {
				return String.format(mTimestampValues[15], years);
			} else if (years < 5) {
				return String.format(mTimestampValues[16], years);
			} else {
				return String.format(mTimestampValues[17], years);
			}
		}

		if (months > 0&&arrayLenght>14) {
			if (months == 1) {
				return String.format(mTimestampValues[12], months);
			} else if (months < 5) {
				return String.format(mTimestampValues[13], months);
			} else {
				return String.format(mTimestampValues[14], months);
			}
		}

		if (days > 0 && arrayLenght > 11) {
			if (days == 1) {
				return String.format(mTimestampValues[9], days);
			} else if (days < 5) {
				return String.format(mTimestampValues[10], days);
			} else {
				return String.format(mTimestampValues[11], days);
			}
		}

		if (hours > 0 && arrayLenght > 8) {
			if (hours == 1) {
				return String.format(mTimestampValues[6], hours);
			} else if (hours < 5) {
				return String.format(mTimestampValues[7], hours);
			} else {
				return String.format(mTimestampValues[8], hours);
			}
		}

		if (minutes > 0 && arrayLenght > 5) {
			if (minutes == 1) {
				return String.format(mTimestampValues[3], minutes);
			} else if (minutes < 5) {
				return String.format(mTimestampValues[4], minutes);
			} else {
				return String.format(mTimestampValues[5], minutes);
			}
		}

		// Zero or negative seconds land in the "under 5" slot, index 1.
		if (arrayLenght > 2) {
			if (seconds == 1) {
				return String.format(mTimestampValues[0], seconds);
			} else if (seconds < 5) {
				return String.format(mTimestampValues[1], seconds);
			} else {
				return String.format(mTimestampValues[2], seconds);
			}
		}

		// With one or two entries, the first one is returned without formatting.
		if (arrayLenght > 0) {
			return mTimestampValues[0];
		} else {
			return "";
		}
	}
}
