/*
 * Stand-in for the document server's client API: the interface ILongValue.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface ILongValue extends IValue {
	void setValue(long value);
}
