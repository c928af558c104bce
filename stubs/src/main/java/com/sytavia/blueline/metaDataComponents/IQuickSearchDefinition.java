/*
 * Stand-in for the document server's client API: the interface IQuickSearchDefinition.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

public interface IQuickSearchDefinition {
	String getID();
	String[] getDatabaseIDs();
	String[] getClassIDs();
	IQuickSearchShortcutDefinition[] getQuickSearchShortcutDefinitions();
	IResultDlg getResultDlg();
}
