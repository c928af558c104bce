/*
 * Stand-in for the host program: the host's search masks, by name. They are configured in
 * host.properties as host.searchMask.<name>=<query class id>.
 */
package com.sytavia.cube.server.session.objects;

import com.sytavia.cube.client.navigationbar.search.SearchMaskObject;
import com.sytavia.evITAWeb.framework.EvitaWebSession;

public class SearchMasksCache {

	/**
	 * The search mask of that name, or null when none is configured.
	 */
	public SearchMaskObject getSearchMask(String name) {
		if (name == null) {
			return null;
		}
		String queryClassId = EvitaWebSession.getEvitaWebSession(null).getGlobalProperties()
				.getGlobalProperty("host.searchMask." + name);
		return queryClassId == null ? null : new SearchMaskObject(queryClassId);
	}
}
