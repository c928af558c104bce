/*
 * Stand-in for the document server's client API: the interface IMetaDataConnector.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.blueline;

import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;

public interface IMetaDataConnector {
	IQuickSearchDefinition[] getQuickSearchDefinitions();
}
