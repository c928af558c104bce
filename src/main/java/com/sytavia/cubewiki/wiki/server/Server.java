/*
 * Holds the connection data of one document server together with its client profiles keyed by
 * profile name; the WebSession constructor reads that data from the session, the deprecated one
 * takes it as given.
 */
package com.sytavia.cubewiki.wiki.server;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.cube.server.session.objects.WebSession;

import java.util.HashMap;
import java.util.Map;

public class Server {
	private IDocumentServer documentServer;
	private String serverName;
	private String serverPort;
	private String profileName;

	private Map<String, ClientProfile> clients;

	@Deprecated
	public Server(IDocumentServer documentServer, String serverName, String serverPort, String profileName) {
		this.clients = new HashMap<String, ClientProfile>();
		this.documentServer = documentServer;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.profileName = profileName;
	}

	public Server(WebSession webSession) {
		this.clients = new HashMap<String, ClientProfile>();
		this.documentServer = webSession.getDMSSession().getDocumentServer();
		this.serverName = webSession.getDoxisServer().getServerName();
		this.serverPort = webSession.getDoxisServer().getServerPort();
		this.profileName = webSession.getServerNameOrInstallationId();
	}

	public IDocumentServer getDocumentServer() {
		return documentServer;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getProfileName() {
		return profileName;
	}

	/**
	 * The first profile stored under a name wins and later ones with the same name are ignored. A
	 * profile built without wiki objects has a null name, which HashMap accepts as a key.
	 */
	public void addClientProfile(ClientProfile client) {
		if (!this.clients.containsKey(client.getName())) {
			this.clients.put(client.getName(), client);
		}
	}

	public ClientProfile getClientProfile(String clientName) {
		if (this.clients.containsKey(clientName)) {
			return this.clients.get(clientName);
		} else {
			return null;
		}
	}

	/**
	 * Returns a snapshot array in HashMap order, which is unspecified.
	 */
	public ClientProfile[] getAllClientProfiles() {
		return this.clients.values().toArray(new ClientProfile[this.clients.size()]);
	}

}
