/*
 * Keeps a registry of Server objects keyed by "name:port", so host "dms" and port "8080" give
 * "dms:8080", and lets client profiles be attached to them. Every add keeps the first server
 * stored under a key.
 */
package com.sytavia.cubewiki.wiki.server;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISerClassFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerManager {
	private static Logger log = Logger.getLogger(ServerManager.class.getName());
	private static ISerClassFactory classFactory = null;

	private Map<String, Server> servers;

	public ServerManager() {
		this.servers = new HashMap<String, Server>();
	}

	public Server getServerInstance(String serverName, String serverPort) {
		return getServerInstance(serverName, serverPort, null, null);
	}

	public Server getServerInstance(String serverName, String serverPort, String profileName) {
		return getServerInstance(serverName, serverPort, profileName, null);
	}

	/**
	 * Always builds a new Server and stores it only when the key is free, yet returns the new one
	 * either way, so with the key taken the result is not the stored instance.
	 */
	public Server getServerInstance(String serverName, String serverPort, String profileName,
			IDocumentServer documentServer) {
		Server newServer = new Server(documentServer, serverName, serverPort, profileName);
		String key = serverName + ":" + serverPort;
		if (!servers.containsKey(key)) {
			servers.put(key, newServer);
		}

		return newServer;
	}

	public void addServer(String key, Server server) {
		if (!servers.containsKey(key)) {
			servers.put(key, server);
		}
	}

	public void addServer(String serverName, String serverPort, Server server) {
		addServer(serverName + ":" + serverPort, server);
	}

	/**
	 * getServerInstance already stores the server when the key is free, so the addServer call
	 * itself changes nothing.
	 */
	public void addServer(String serverName, String serverPort) {
		addServer(serverName, serverPort, getServerInstance(serverName, serverPort));
	}

	public Server getServer(String serverName, String serverPort) throws Exception {
		String key = serverName + ":" + serverPort;

		if (servers.containsKey(key)) {
			return servers.get(key);
		} else {
			return getServerInstance(serverName, serverPort);
		}
	}

	/**
	 * Compares case-insensitively and returns the first match in HashMap order, or null.
	 */
	public Server getServer(String profileName) {
		for (Server s : servers.values()) {
			// servers created without a profile name have none to compare
			if (s.getProfileName() != null
					&& s.getProfileName().toLowerCase().equals(profileName.toLowerCase())) {
				return s;
			}
		}
		return null;
	}

	public Server[] getAllServers() {
		return this.servers.values().toArray(new Server[this.servers.size()]);
	}

	/**
	 * A null server or client is ignored.
	 */
	public void addMandator(Server server, ClientProfile client) {
		if (server != null && client != null) {
			server.addClientProfile(client);
		}
	}

}
