/*
 * Stand-in for the host program: localized labels of host values.
 */
package com.sytavia.evITAWeb;

import com.sytavia.cube.server.session.objects.WebSession;

public class LocalizationHelper {

	/**
	 * The text of key releasestate.<status> (0 = published, 1 = saved); the number itself if there
	 * is no text.
	 */
	public static String getLocalizedReleaseStateString(WebSession webSession, int releaseStatus) {
		String text = webSession.getLocalization().getLocaleString("releasestate." + releaseStatus);
		return text == null ? String.valueOf(releaseStatus) : text;
	}
}
