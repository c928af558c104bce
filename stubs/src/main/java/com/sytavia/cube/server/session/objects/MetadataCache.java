/*
 * Stand-in for the host program: the web session's cache of document-server metadata.
 */
package com.sytavia.cube.server.session.objects;

public class MetadataCache {
	private final SearchMasksCache searchMasksCache = new SearchMasksCache();

	public SearchMasksCache getSearchMasksCache() {
		return searchMasksCache;
	}
}
