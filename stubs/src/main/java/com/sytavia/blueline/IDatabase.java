/*
 * Stand-in for the document server's client API: the interface IDatabase.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDatabase {
	String getDatabaseName();
	String getDatabaseID();
}
