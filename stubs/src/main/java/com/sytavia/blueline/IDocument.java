/*
 * Stand-in for the document server's client API: the interface IDocument.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

import com.sytavia.blueline.metaDataComponents.IArchiveClass;

public interface IDocument extends IInformationObject {
	int getRepresentationCount();
	IRepresentation getRepresentation(int index);
	IRepresentation addRepresentation(String type, String description);
	void removeDescriptor(IDescriptor descriptor);
	void addDescriptor(IValueDescriptor valueDescriptor);
	void setVersionComment(String comment);
	String getVersionComment();
	void setDocumentDate(java.util.Date date);
	IArchiveClass getArchiveClass();
	String getVersionNo();
	int getReleaseStatus();
	boolean isCurrentVersion();
	IUser getCreator();
	boolean isRemoved();
}
