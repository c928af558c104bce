/*
 * Stand-in for the document server's client API: the interface IRepresentation.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IRepresentation {
	String getDescription();
	IDocumentPart getPartDocument(int index);
	void addPartDocument(IDocumentPart part);
}
