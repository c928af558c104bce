/*
 * Stand-in for the document server's client API: an attribute's definition in the search schema.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.model;

public class AttributeDefinition {
	private final String shortName;

	public AttributeDefinition(String shortName) {
		this.shortName = shortName;
	}

	/** The attribute's column name in search statements. */
	public String getShortName() {
		return shortName;
	}
}
