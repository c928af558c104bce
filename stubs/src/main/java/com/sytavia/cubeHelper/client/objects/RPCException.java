/*
 * Stand-in for the host program: the host's exception for failed client calls.
 */
package com.sytavia.cubeHelper.client.objects;

public class RPCException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The code only tells the client how to react; the message (such as SESSION_TIME_OUT) names
	 * the error, so only the message is kept.
	 */
	public RPCException(int code, String message) {
		super(message);
	}

	public RPCException(String message) {
		super(message);
	}
}
