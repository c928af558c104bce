/*
 * Stand-in for the document server's client API: the server's error, unchecked because the wiki calls the API without handlers.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public class BlueLineException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BlueLineException(String message) {
		super(message);
	}

	public BlueLineException(String message, Throwable cause) {
		super(message, cause);
	}
}
