/*
 * Formats epoch-millisecond times with a caller-given pattern.
 */
package com.evrotro.app.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateFormatter {

	public static String formatTime(long time, String format) {
		return formatTimeInLocale(time, format, Locale.getDefault());
	}

	public static String formatTimeInLocale(long time, String format,
			Locale locale) {
		// A new formatter per call means no formatter state is shared between threads; the
		// device's default time zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
		return sdf.format(new Date(time));
	}

}
