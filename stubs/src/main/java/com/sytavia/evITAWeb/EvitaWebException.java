/*
 * Stand-in for the host program: the host's checked exception for failures in its services.
 */
package com.sytavia.evITAWeb;

public class EvitaWebException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvitaWebException(String message) {
		super(message);
	}

	public EvitaWebException(Throwable cause) {
		super(cause);
	}
}
