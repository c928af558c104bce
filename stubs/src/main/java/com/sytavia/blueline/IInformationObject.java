/*
 * Stand-in for the document server's client API: the interface IInformationObject.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IInformationObject {
	IValueDescriptor getDescriptor(IDescriptor descriptor);
	IValueDescriptor[] getDescriptorList();
	IDocumentID getDocumentID();
}
