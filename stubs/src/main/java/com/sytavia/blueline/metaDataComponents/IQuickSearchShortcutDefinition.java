/*
 * Stand-in for the document server's client API: the interface IQuickSearchShortcutDefinition.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

import com.sytavia.blueline.IDescriptor;

public interface IQuickSearchShortcutDefinition {
	String getShortcut();
	String getID();
	String getDescriptorID();
	IDescriptor getDescriptor();
	String[] getDatabaseIDs();
	boolean isUseDefaultClassIDs();
	String[] getClassIDs();
	String getOperator();
	int getHitLimitThreshold();
}
