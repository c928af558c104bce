/*
 * Stand-in for the document server's client API: the interface IValue.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

public interface IValue {
	String getStringRepresentation();
}
