/*
 * Stand-in for the host program: the user's rights on host objects.
 */
package com.sytavia.evITAWeb.framework.rights;

import com.sytavia.cube.server.session.objects.WebSession;

public class RightsHelper {

	/**
	 * Whether the user may search with that query class: the client right searchMask.<id>.
	 */
	public static boolean canAccessSearchMask(WebSession webSession, String queryClassId) {
		return webSession.checkRight("searchMask." + queryClassId);
	}
}
