/*
 * Stand-in for the document server's client API: which version of a document to fetch.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public final class VersionIdentifier {
	public static final VersionIdentifier NEWEST_VERSION = new VersionIdentifier("NEWEST_VERSION");

	private final String name;

	private VersionIdentifier(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
