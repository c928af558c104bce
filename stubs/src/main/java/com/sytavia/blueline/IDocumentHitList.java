/*
 * Stand-in for the document server's client API: the interface IDocumentHitList.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDocumentHitList {
	IDocument[] getDocumentObjects();
	IDocument[] getDocuments();
	IInformationObject[] getInformationObjects();
	String getHotSpot2(IInformationObject object);
}
