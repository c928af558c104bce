/*
 * Stand-in for the document server's client API: the interface IUser.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IUser {
	String getLogin();
	String getId();
	String getUserID();
}
