/*
 * Stand-in for the document server's client API: which version of a document to fetch.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public final class VersionIdentifier {
	public static final VersionIdentifier NEWEST_VERSION = new VersionIdentifier();

	private VersionIdentifier() {
	}
}
