/*
 * Stand-in for the Dropbox SDK v1: reads the dates that Entry.modified holds.
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
