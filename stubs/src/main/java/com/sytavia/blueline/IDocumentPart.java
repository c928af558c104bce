/*
 * Stand-in for the document server's client API: the interface IDocumentPart.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDocumentPart {
	byte[] getRawData();
	IFDE getFDE();
	String getMimeType();
	long getLength();
	java.io.InputStream getRawDataAsStream();
}
