/*
 * Stand-in for the document server's client API: the interface IDocumentImportFilter.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDocumentImportFilter {
	void init(byte[] data);
	void init(java.io.File file);
	IDocumentPart getNextDocumentPart();
	void close();
}
