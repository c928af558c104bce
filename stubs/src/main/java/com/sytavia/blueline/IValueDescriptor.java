/*
 * Stand-in for the document server's client API: the interface IValueDescriptor.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IValueDescriptor extends IDescriptor {
	String[] getStringValues();
	IValue[] getValues();
	void setValues(IValue[] values);
	IDescriptor getDescriptor();
}
