/*
 * Stand-in for the document server's client API: the interface IFileFDE.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IFileFDE extends IFDE {
	String getLongFileName();
	void setLongFileName(String name);
	long getFileSize();
}
