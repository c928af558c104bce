/*
 * Stand-in for the host program: date display in the user's locale and date format.
 */
package com.sytavia.evITAWeb.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeLocale {

	/**
	 * Formats the date with the user's date pattern, followed by the time (HH:mm) when withTime is
	 * set, and its seconds when withSeconds is set too. A null date gives "".
	 */
	public static String getDateTime(Locale locale, Date date, String dateFormat, boolean withTime, boolean withSeconds) {
		if (date == null) {
			return "";
		}
		String pattern = dateFormat;
		if (withTime) {
			pattern += withSeconds ? " HH:mm:ss" : " HH:mm";
		}
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}
}
