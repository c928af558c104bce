/*
 * Stand-in for the document server's client API: the interface IDocumentServer.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQueryClass;
import com.sytavia.blueline.security.ISecurityManager;

public interface IDocumentServer {
	IDescriptor getDescriptor(String id, ISession session);
	IDescriptor getInternalDescriptor(ISession session, String id);
	IDescriptor getDescriptorForName(ISession session, String name);
	ISerClassFactory getClassFactory();
	IDocumentHitList query(IQueryParameter parameter, ISession session);
	IDocument getDocument4ID(String id, ISession session);
	IDocumentHitList searchAllVersions(IDocument document, ISession session);
	IArchiveClass getArchiveClass(String id, ISession session);
	IArchiveClass[] getArchiveClasses(ISession session);
	void archiveDocument(IDocument document, ISession session, boolean flag);
	void archiveDocument(IDocument document, ISession session, boolean flag, int releaseStatus);
	IDocument getNewDocumentVersion(IDocument document, ISession session);
	IDocumentImportFilter getDocumentImportFilter(int type);
	ISecurityManager getSecurityManager();
	IMetaDataConnector getMetaDataConnector(ISession session);
	IGlobalSettings getGlobalSettings(ISession session);
	IUser getUser(ISession session, String userId);
	IDocument searchDocumentVersion(ISession session, IDocument document, VersionIdentifier version);
	IQueryClass getQueryClass(String id, ISession session);
	IQueryClass getQueryClassByName(ISession session, String name);
	IQueryClass[] getQueryClasses(ISession session);
	IDocument[] getReferencedDocuments(ISession session, IDocument document, boolean flag1, boolean flag2);
	void logout(ISession session);
}
