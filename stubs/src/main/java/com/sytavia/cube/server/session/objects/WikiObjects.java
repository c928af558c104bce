/*
 * Stand-in for the host program: the wiki's objects in a web session: its Server and Session, the
 * descriptor profile of the wiki attributes and whether wiki forms are on.
 */
package com.sytavia.cube.server.session.objects;

import com.sytavia.blueline.IDescriptorProfile;
import com.sytavia.cubewiki.wiki.server.Server;
import com.sytavia.cubewiki.wiki.session.Session;

public class WikiObjects {
	private final IDescriptorProfile descriptorProfile;
	private final boolean wikiFormsEnabled;
	private Server wikiServer;
	private Session wikiSession;

	WikiObjects(IDescriptorProfile descriptorProfile, boolean wikiFormsEnabled) {
		this.descriptorProfile = descriptorProfile;
		this.wikiFormsEnabled = wikiFormsEnabled;
	}

	/**
	 * Creates the wiki's Server, then its Session, which reads the Server back through the web
	 * session; so this object must already be the web session's wiki objects.
	 */
	void create(WebSession webSession) {
		wikiServer = new Server(webSession);
		wikiSession = new Session(webSession);
	}

	public Session getWikiSession() {
		return wikiSession;
	}

	public Server getWikiServer() {
		return wikiServer;
	}

	/** Null when the configured profile does not exist. */
	public IDescriptorProfile getDescriptorProfile() {
		return descriptorProfile;
	}

	public boolean isWikiFormsEnabled() {
		return wikiFormsEnabled;
	}
}
