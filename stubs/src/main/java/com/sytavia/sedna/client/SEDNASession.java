/*
 * Stand-in for the document server's client API: the search session, giving its search and schema services.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client;

import com.sytavia.sedna.client.schemaservice.SchemaService;
import com.sytavia.sedna.client.searchservice.SearchService;

public class SEDNASession {
	private final SearchService searchService;
	private final SchemaService schemaService;

	public SEDNASession(SearchService searchService, SchemaService schemaService) {
		this.searchService = searchService;
		this.schemaService = schemaService;
	}

	public SearchService getSearchService() {
		return searchService;
	}

	public SchemaService getSchemaService() {
		return schemaService;
	}
}
