/*
 * Stand-in for the host program: the web session's cache. It keeps the wiki pages opened for
 * editing, by document id, and the metadata (search masks).
 */
package com.sytavia.cube.server.session.objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sytavia.blueline.IDocument;
import com.sytavia.cubewiki.wiki.model.WikiPage;

public class WebSessionCache {
	private final Map<String, WikiPage> wikiPages = new ConcurrentHashMap<String, WikiPage>();
	private final MetadataCache metadataCache = new MetadataCache();

	/** Document id to the page opened for editing. */
	public Map<String, WikiPage> getWikiPagesMap() {
		return wikiPages;
	}

	public void clearWikiPage(WikiPage page) {
		if (page != null && page.getDocumentId() != null) {
			wikiPages.remove(page.getDocumentId());
		}
	}

	public void clearWikiPage(IDocument document) {
		if (document != null && document.getDocumentID() != null) {
			wikiPages.remove(document.getDocumentID().getID());
		}
	}

	public MetadataCache getMetadataCache() {
		return metadataCache;
	}
}
