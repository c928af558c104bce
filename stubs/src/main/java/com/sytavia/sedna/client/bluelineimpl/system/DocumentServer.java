/*
 * Stand-in for the document server's client API: the in-memory document server, one per web app.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import com.sytavia.blueline.*;
import com.sytavia.blueline.metaDataComponents.*;
import com.sytavia.blueline.security.ISecurityManager;
import de.serac.bluelineimpl.interfaces.ILockDescriptor;

public class DocumentServer implements IDocumentServer {
	private static DocumentServer instance;

	public static synchronized DocumentServer getInstance() {
		if (instance == null) {
			instance = new DocumentServer();
		}
		return instance;
	}

	public Session login(String userLogin) {
		throw new BlueLineException("not yet");
	}

	public IDescriptorProfile getDescriptorProfile(String id) {
		return null;
	}

	IDatabase database(String id) {
		return null;
	}

	ILockDescriptor lockState(Session s, IDocument d) {
		return null;
	}

	void lock(Session s, IDocument d) {
	}

	public IDescriptor getDescriptor(String id, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IDescriptor getInternalDescriptor(ISession session, String id) {
		throw new UnsupportedOperationException();
	}

	public IDescriptor getDescriptorForName(ISession session, String name) {
		throw new UnsupportedOperationException();
	}

	public ISerClassFactory getClassFactory() {
		throw new UnsupportedOperationException();
	}

	public IDocumentHitList query(IQueryParameter parameter, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IDocument getDocument4ID(String id, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IDocumentHitList searchAllVersions(IDocument document, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IArchiveClass getArchiveClass(String id, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IArchiveClass[] getArchiveClasses(ISession session) {
		throw new UnsupportedOperationException();
	}

	public void archiveDocument(IDocument document, ISession session, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void archiveDocument(IDocument document, ISession session, boolean flag, int releaseStatus) {
		throw new UnsupportedOperationException();
	}

	public IDocument getNewDocumentVersion(IDocument document, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IDocumentImportFilter getDocumentImportFilter(int type) {
		throw new UnsupportedOperationException();
	}

	public ISecurityManager getSecurityManager() {
		throw new UnsupportedOperationException();
	}

	public IMetaDataConnector getMetaDataConnector(ISession session) {
		throw new UnsupportedOperationException();
	}

	public IGlobalSettings getGlobalSettings(ISession session) {
		throw new UnsupportedOperationException();
	}

	public IUser getUser(ISession session, String userId) {
		throw new UnsupportedOperationException();
	}

	public IDocument searchDocumentVersion(ISession session, IDocument document, VersionIdentifier version) {
		throw new UnsupportedOperationException();
	}

	public IQueryClass getQueryClass(String id, ISession session) {
		throw new UnsupportedOperationException();
	}

	public IQueryClass getQueryClassByName(ISession session, String name) {
		throw new UnsupportedOperationException();
	}

	public IQueryClass[] getQueryClasses(ISession session) {
		throw new UnsupportedOperationException();
	}

	public IDocument[] getReferencedDocuments(ISession session, IDocument document, boolean flag1, boolean flag2) {
		throw new UnsupportedOperationException();
	}

	public void logout(ISession session) {
		throw new UnsupportedOperationException();
	}
}
