/*
 * Stand-in for the host program: {0}-style text formatting, handed on to java.text.MessageFormat.
 */
package com.sytavia.cubeHelper.client.text;

public class MessageFormat {

	/**
	 * Formats the pattern with the arguments. A null pattern (a missing text) gives null.
	 */
	public static String format(String pattern, Object... args) {
		if (pattern == null) {
			return null;
		}
		return java.text.MessageFormat.format(pattern, args);
	}
}
