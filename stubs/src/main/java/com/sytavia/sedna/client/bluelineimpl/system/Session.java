/*
 * Stand-in for the document server's client API: the session of one signed-in user.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IUser;
import com.sytavia.sedna.client.SEDNASession;

import de.serac.bluelineimpl.interfaces.IInternalSession;
import de.serac.bluelineimpl.interfaces.ILockDescriptor;

public class Session implements ISession, IInternalSession {
	private final DocumentServer server;
	private final IUser user;
	private final String id;
	private final SEDNASession sednaSession;
	private volatile boolean valid = true;

	Session(DocumentServer server, IUser user, String id, SEDNASession sednaSession) {
		this.server = server;
		this.user = user;
		this.id = id;
		this.sednaSession = sednaSession;
	}

	public IDatabase getDatabase(String databaseId) {
		IDatabase db = server.database(databaseId);
		if (db == null) {
			throw new BlueLineException("Unknown database id: " + databaseId);
		}
		return db;
	}

	public IUser getUser() {
		return user;
	}

	public boolean isValid() {
		return valid;
	}

	public String getId() {
		return id;
	}

	public SEDNASession getSednaSession() {
		return sednaSession;
	}

	public ILockDescriptor isLocked(IDocument document) {
		return server.lockState(this, document);
	}

	public void lockDocument(IDocument document) {
		server.lock(this, document);
	}

	void invalidate() {
		valid = false;
	}
}
