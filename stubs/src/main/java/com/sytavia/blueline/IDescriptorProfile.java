/*
 * Stand-in for the document server's client API: the interface IDescriptorProfile.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDescriptorProfile {
	String getID();
	String[] getDescriptorIDs();
}
