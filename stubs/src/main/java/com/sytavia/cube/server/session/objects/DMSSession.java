/*
 * Stand-in for the host program: the web session's signed-in connection to the document server.
 */
package com.sytavia.cube.server.session.objects;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;

public class DMSSession {
	private final ISession session;
	private final IDocumentServer documentServer;

	DMSSession(ISession session, IDocumentServer documentServer) {
		this.session = session;
		this.documentServer = documentServer;
	}

	public ISession getSession() {
		return session;
	}

	public IDocumentServer getDocumentServer() {
		return documentServer;
	}
}
