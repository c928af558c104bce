/*
 * Stand-in for the host program: a search mask of the host, naming the query class it searches
 * with.
 */
package com.sytavia.cube.client.navigationbar.search;

public class SearchMaskObject {
	private final String id;

	public SearchMaskObject(String id) {
		this.id = id;
	}

	/** The query class id. */
	public String getId() {
		return id;
	}
}
