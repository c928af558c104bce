/*
 * Stand-in for the document server's client API: the interface IDescriptor.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IDescriptor {
	String getId();
	String getName();
	String getDisplayString(ISession session);
	int getDescriptorType();
	IDescriptorFormat getDescriptorFormat();
	int getLength();
	short getMultiValueType();
	boolean isFulltextReferenz();
	String getQueryLiteral();
}
