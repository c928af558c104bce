/*
 * Stand-in for the host program: output encoding, handed on to commons-lang3 StringEscapeUtils and
 * java.net.URLEncoder. Every method gives null for null.
 */
package com.sytavia.cubeHelper.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;

public class OWASPHelper {

	public static String escapeHtml(String s) {
		return s == null ? null : StringEscapeUtils.escapeHtml4(s);
	}

	public static String unescapeHtml(String s) {
		return s == null ? null : StringEscapeUtils.unescapeHtml4(s);
	}

	/**
	 * Percent-encodes a URL parameter value in UTF-8 (a blank becomes %20).
	 */
	public static String escapeURL(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String escapeJavaScript(String s) {
		return s == null ? null : StringEscapeUtils.escapeEcmaScript(s);
	}

	/**
	 * Encodes for an HTML attribute value; quotes and apostrophes are encoded too.
	 */
	public static String escapeHtmlAttribute(String s) {
		return s == null ? null : StringEscapeUtils.escapeHtml4(s).replace("'", "&#39;");
	}
}
