/*
 * Stand-in for the host program: the document server as configured in the host (settings
 * host.serverName, host.serverPort, host.systemName).
 */
package com.sytavia.cube.server.session.objects;

import com.sytavia.blueline.IDocumentServer;

public class DoxisServer {
	private final String name;
	private final String serverName;
	private final String serverPort;
	private final IDocumentServer documentServer;

	DoxisServer(String name, String serverName, String serverPort, IDocumentServer documentServer) {
		this.name = name;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.documentServer = documentServer;
	}

	/** The client (system) name. */
	public String getName() {
		return name;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerPort() {
		return serverPort;
	}

	public IDocumentServer getDocumentServer() {
		return documentServer;
	}
}
