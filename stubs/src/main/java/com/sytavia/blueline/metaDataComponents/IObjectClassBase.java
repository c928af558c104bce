/*
 * Stand-in for the document server's client API: the interface IObjectClassBase.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

public interface IObjectClassBase {
	String[] getAssignedDescriptorIDs();
}
