/*
 * Stand-in for the document server's client API: the interface SchemaService.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.schemaservice;

import com.sytavia.sedna.client.model.AttributeDefinition;

public interface SchemaService {
	AttributeDefinition findAttributeDefinition(String name) throws SchemaServiceException;
}
