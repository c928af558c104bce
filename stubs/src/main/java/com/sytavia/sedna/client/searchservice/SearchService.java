/*
 * Stand-in for the document server's client API: the interface SearchService.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.searchservice;

import com.sytavia.sedna.client.model.SchemaType;

public interface SearchService {
	java.util.List<String> searchAttributeValues(String sql, boolean includeEmpty, SchemaType type, java.util.Date from, java.util.Date to, int timeLimit) throws SearchServiceException;
}
