/*
 * Stand-in for the document server's client API: the interface ILockDescriptor.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package de.serac.bluelineimpl.interfaces;

public interface ILockDescriptor {
	int getLockState();
	String getLockOwner();
}
