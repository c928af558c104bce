/*
 * Stand-in for the host program: the user's preferences; only the date format is used.
 */
package com.sytavia.cube.server.session.objects;

public class UserPreferences {
	private final String dateFormat;

	UserPreferences(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** A SimpleDateFormat pattern. */
	public String getDateFormat() {
		return dateFormat;
	}
}
