/*
 * Stand-in for the document server's client API: the searchservice error.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.searchservice;

public class SearchServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public SearchServiceException(String message) {
		super(message);
	}

	public SearchServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
