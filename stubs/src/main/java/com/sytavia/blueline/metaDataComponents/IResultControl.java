/*
 * Stand-in for the document server's client API: the interface IResultControl.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline.metaDataComponents;

import com.sytavia.blueline.ISession;

public interface IResultControl {
	String getID();
	String getLabel(ISession session);
}
