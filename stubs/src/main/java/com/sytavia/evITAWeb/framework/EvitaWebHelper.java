/*
 * Stand-in for the host program: small web helpers. URL coding is handed on to
 * java.net.URLEncoder/URLDecoder in UTF-8.
 */
package com.sytavia.evITAWeb.framework;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletContext;

import com.sytavia.cube.server.session.objects.UserPreferences;

public class EvitaWebHelper {

	public static String getValueWithoutNull(String s) {
		return s == null ? "" : s;
	}

	/** URL-encodes in UTF-8 (null gives null). */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** URL-decodes in UTF-8 (null gives null). */
	public static String decode(String s) throws UnsupportedEncodingException {
		return s == null ? null : URLDecoder.decode(s, "UTF-8");
	}

	/**
	 * The SimpleDateFormat pattern of the user's date preference.
	 */
	public static String getUserPreferenceForDate(UserPreferences preferences) {
		return preferences.getDateFormat();
	}

	/**
	 * Context path of the host web app: that of the servlet context, else the setting
	 * host.contextPath, else the root.
	 */
	public static String getEvitaWebContext() {
		EvitaWebSession evitaWebSession = EvitaWebSession.getEvitaWebSession(null);
		ServletContext context = evitaWebSession.getServletContext();
		if (context != null) {
			return context.getContextPath();
		}
		return getValueWithoutNull(evitaWebSession.getGlobalProperties().getGlobalProperty("host.contextPath"));
	}
}
