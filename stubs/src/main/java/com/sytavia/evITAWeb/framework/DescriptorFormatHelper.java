/*
 * Stand-in for the host program: turns values typed by the user into search values of the
 * document server.
 */
package com.sytavia.evITAWeb.framework;

import java.text.DecimalFormatSymbols;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.cube.server.session.objects.WebSession;

public class DescriptorFormatHelper {

	/** Descriptor type of whole numbers. */
	private static final int TYPE_LONG = 3;

	/**
	 * Search values reach the server inside value descriptors, not inside query text, so no
	 * character needs escaping; the value is only trimmed (null gives "").
	 */
	public static String escape(WebSession webSession, String value, String operator) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Numbers lose the blanks and the user's grouping separators ("1.234" in German is 1234); other
	 * values are kept.
	 */
	public static String convertToServerFormat(WebSession webSession, int descriptorType, int valueType, int length, String value) {
		if (descriptorType != TYPE_LONG || value == null) {
			return value;
		}
		char grouping = DecimalFormatSymbols.getInstance(webSession.getLocalization().getLocale()).getGroupingSeparator();
		StringBuilder number = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c != grouping && !Character.isWhitespace(c)) {
				number.append(c);
			}
		}
		return number.toString();
	}

	/**
	 * In wildcard search mode a value without a trailing * gets one, so it matches every value
	 * starting with it.
	 */
	public static String handleSearchMode(WebSession webSession, IDescriptor descriptor, String operator, String value, boolean wildcard) {
		if (wildcard && value != null && !value.endsWith("*")) {
			return value + "*";
		}
		return value;
	}
}
