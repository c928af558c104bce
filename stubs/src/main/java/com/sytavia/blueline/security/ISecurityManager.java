/*
 * Stand-in for the document server's client API: the interface ISecurityManager.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.security;

import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;
import com.sytavia.blueline.metaDataComponents.IQuickSearchShortcutDefinition;

public interface ISecurityManager {
	boolean hasRight(ISession session, IDatabase database, long right);
	boolean hasRight(ISession session, IArchiveClass archiveClass, long right);
	boolean hasRight(ISession session, IQuickSearchDefinition definition, long right);
	boolean hasRight(ISession session, IQuickSearchShortcutDefinition shortcut, long right);
}
