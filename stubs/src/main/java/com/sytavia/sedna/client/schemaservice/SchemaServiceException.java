/*
 * Stand-in for the document server's client API: the schemaservice error.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.schemaservice;

public class SchemaServiceException extends Exception {
	private static final long serialVersionUID = 1L;
}
