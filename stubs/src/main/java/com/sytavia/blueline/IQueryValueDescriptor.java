/*
 * Stand-in for the document server's client API: the interface IQueryValueDescriptor.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IQueryValueDescriptor extends IValueDescriptor {
	void setStringOperator(String operator);
	String getStringOperator();
	void addValue(String value);
}
