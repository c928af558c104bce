/*
 * Stand-in for the document server's client API: the interface IArchiveClass.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

public interface IArchiveClass extends IObjectClass {
	String getID();
	String[] getAssignedDatabaseIDs();
}
