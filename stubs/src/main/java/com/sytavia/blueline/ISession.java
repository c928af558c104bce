/*
 * Stand-in for the document server's client API: the interface ISession.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface ISession {
	IDatabase getDatabase(String id);
	IUser getUser();
	boolean isValid();
	String getId();
}
